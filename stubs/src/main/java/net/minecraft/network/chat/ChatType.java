// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network.chat;

/** A chat type: how a player's message is decorated; "chat" shows as "<name> text". */
public record ChatType(String translationKey) {
    public static final ChatType CHAT = new ChatType("chat.type.text");

    public static Bound bind(ChatType type, Component name) {
        return new Bound(type, name);
    }

    public record Bound(ChatType chatType, Component name) {
        public Component decorate(Component content) {
            return Component.m_237110_(chatType.translationKey(), name, content);
        }
    }
}
