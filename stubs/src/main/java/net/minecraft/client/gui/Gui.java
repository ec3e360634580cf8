// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

/** The in-game HUD; here only the chat. */
public class Gui {
    private final ChatComponent chat;

    public Gui(Minecraft mc) {
        this.chat = new ChatComponent(mc);
    }

    /** getChat */
    public ChatComponent m_93076_() {
        return chat;
    }
}
