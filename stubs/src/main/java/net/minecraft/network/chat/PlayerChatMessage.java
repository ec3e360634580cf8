// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network.chat;

import java.util.UUID;

/** A player's chat message: the signed text and the content the server may have decorated. */
public record PlayerChatMessage(UUID sender, String signedText, Component unsignedContent) {
    public static PlayerChatMessage unsigned(UUID sender, String text) {
        return new PlayerChatMessage(sender, text, null);
    }

    /** decoratedContent */
    public Component m_245692_() {
        return unsignedContent != null ? unsignedContent : Component.m_237113_(signedText);
    }

    /** withUnsignedContent */
    public PlayerChatMessage m_241956_(Component content) {
        return new PlayerChatMessage(sender, signedText, content);
    }
}
