// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.screens;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** The chat input screen: typing, Enter sends as chat or command, Up/Down recall history. */
public class ChatScreen extends Screen {
    /** input */
    protected EditBox f_95573_;
    private final String initial;
    private int historyPos = -1;
    private String historyBuffer = "";

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        historyPos = f_96541_.f_91065_.m_93076_().m_93797_().size();
        f_95573_ = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.translatable("chat.editBox"));
        f_95573_.m_94199_(256);
        f_95573_.m_94144_(initial);
    }

    /** keyPressed */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            f_96541_.m_91152_(null);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (handleChatInput(f_95573_.m_94155_(), true)) f_96541_.m_91152_(null);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            moveInHistory(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            moveInHistory(1);
            return true;
        }
        // Page Up and Page Down fall through to the edit box here, which ignores them, and the
        // screen has no mouse wheel handler, so the chat never scrolls from this screen; Minecraft
        // scrolls it on those keys and on the wheel.
        return f_95573_.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return f_95573_.charTyped(codePoint, modifiers);
    }

    private void moveInHistory(int dir) {
        List<String> history = f_96541_.f_91065_.m_93076_().m_93797_();
        int pos = Math.max(0, Math.min(history.size(), historyPos + dir));
        if (pos == historyPos) return;
        if (pos == history.size()) {
            historyPos = pos;
            f_95573_.m_94144_(historyBuffer);
        } else {
            if (historyPos == history.size()) historyBuffer = f_95573_.m_94155_();
            f_95573_.m_94144_(history.get(pos));
            historyPos = pos;
        }
    }

    /** handleChatInput: sends the line as a command or as chat; true when the screen may close. */
    public boolean handleChatInput(String text, boolean addToRecentChat) {
        // Only runs of spaces collapse here, and the text is not cut to 256 characters, unlike
        // Minecraft's normalizing.
        text = text.trim().replaceAll(" +", " ");
        if (text.isEmpty()) return true;
        if (addToRecentChat) f_96541_.f_91065_.m_93076_().m_93783_(text);
        if (text.startsWith("/")) f_96541_.f_91074_.sendCommand(text.substring(1));
        else f_96541_.f_91074_.sendChat(text);
        return true;
    }

    /** mouseClicked */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            Style style = f_96541_.f_91065_.m_93076_().getClickedComponentStyleAt(mouseX, mouseY);
            if (style != null && m_5561_(style)) return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** render */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(2, f_96544_ - 14, f_96543_ - 2, f_96544_ - 2, 0x80000000);
        f_95573_.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** removed */
    @Override
    public void m_7861_() {
        f_96541_.f_91065_.m_93076_().m_93820_();
    }
}
