// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.components;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A one-line text field with a cursor and a length limit. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** insertText: at the cursor, cut to the length limit */
    public void m_94164_(String text) {
        String filtered = text.replaceAll("[\\u0000-\\u001f\\u007f\\u00a7]", "");
        int room = maxLength - value.length();
        if (filtered.length() > room) filtered = filtered.substring(0, Math.max(0, room));
        value = value.substring(0, cursor) + filtered + value.substring(cursor);
        cursor += filtered.length();
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
        }
    }

    /** getCursorPosition */
    public int m_94207_() {
        return cursor;
    }

    public void setCursorPosition(int pos) {
        cursor = Math.max(0, Math.min(value.length(), pos));
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_V) {
            m_94164_(Minecraft.m_91087_().f_91068_.m_90876_());
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE:
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
                return true;
            case GLFW.GLFW_KEY_DELETE:
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
                return true;
            case GLFW.GLFW_KEY_LEFT:
                setCursorPosition(cursor - 1);
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                setCursorPosition(cursor + 1);
                return true;
            case GLFW.GLFW_KEY_HOME:
                cursor = 0;
                return true;
            case GLFW.GLFW_KEY_END:
                cursor = value.length();
                return true;
            default:
                return false;
        }
    }

    public boolean charTyped(char c, int modifiers) {
        if (c < 32 || c == 127 || c == '\u00a7') return false;
        m_94164_(String.valueOf(c));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280488_(font, value, x, y, 0xE0E0E0);
    }
}
