/*
 * Binds the quick colour picker mapping to Q, opens the editor on an attachment, and checks that
 * pressing Q marks the picker as down and that releasing it marks it as up again.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import dev.architectury.registry.client.keymappings.KeyMappingRegistry;
import krw.mods.chimage.client.ChimageKeybinds;
import net.minecraft.client.KeyMapping;

/** The quick colour picker key, registered with the game's key mappings and held in the editor. */
class KeyMappingTest {
    @Test
    void boundQuickColorPickerKeyIsHeldInTheEditor() throws Exception {
        ChatUi.open();
        // The mapping is found by its name among the registered mappings; `get()` fails the test
        // if it was never registered.
        KeyMapping mapping = KeyMappingRegistry.MAPPINGS.stream()
                .filter(m -> m.getName().equals("key.chimage.quick_color_picker")).findFirst().get();
        mapping.setKey(GLFW.GLFW_KEY_Q);
        try {
            ChatUi.attach(ChatUi.png("picker.png", 40, 20, 0xFF445566));
            ChatUi.click(ChatUi.drawn("gui/pen.png"));
            ChatUi.key(GLFW.GLFW_KEY_Q);
            assertTrue(ChatUi.client(ChimageKeybinds::isQuickColorPickerDown));
            // The release is sent by calling the open screen's `m_7920_` with Q directly, and the
            // picker must then read as not down.
            HOST.onClient(() -> HOST.client.f_91080_.m_7920_(GLFW.GLFW_KEY_Q, 0, 0));
            assertFalse(ChatUi.client(ChimageKeybinds::isQuickColorPickerDown));
        } finally {
            // Unbinding with -1 in `finally` keeps Q free for the other tests.
            mapping.setKey(-1);
            ChatUi.open();
        }
    }
}
