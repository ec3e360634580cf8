// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

/** A chat message as the chat keeps it, and the wrapped lines it is shown as. */
public record GuiMessage(int addedTime, Component content, MessageSignature signature, GuiMessageTag tag) {

    /** One wrapped line: the tick it was added at and its text. */
    public record Line(int f_240350_, FormattedCharSequence f_240339_, GuiMessageTag tag, boolean endOfEntry) {
    }
}
