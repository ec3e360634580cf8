/*
 * Holds one key mapping in the editor category, which register() hands to Architectury's registry,
 * and reports it held while the mapping is down or the flag is set.
 */
package krw.mods.chimage.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.client.KeyMapping;

public class ChimageKeybinds {

    public static final KeyMapping QUICK_COLOR_PICKER = new KeyMapping(
            "key.chimage.quick_color_picker",
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "category.chimage.editor"
    );

    /**
     * Set externally to force the held state.
     */
    public static boolean quickColorPickerPressed = false;

    public static void register() {
        KeyMappingRegistry.register(QUICK_COLOR_PICKER);
    }

    public static boolean isQuickColorPickerDown() {
        return quickColorPickerPressed || QUICK_COLOR_PICKER.m_90857_();
    }
}
