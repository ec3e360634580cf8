/*
 * Mixin accessor that exposes the EditBox held in ChatScreen's field named "input" through
 * getInput.
 */
package krw.mods.chimage.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {
    @Accessor("input")
    EditBox getInput();
}
