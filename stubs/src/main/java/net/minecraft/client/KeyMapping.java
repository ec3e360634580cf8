// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/** A named key binding; its held state is set by the host's key events. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final String category;
    private int key;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, String category) {
        this.name = name;
        this.type = type;
        this.defaultKey = defaultKey;
        this.key = defaultKey;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public InputConstants.Type getType() {
        return type;
    }

    /** matches(keyCode, scanCode) */
    public boolean m_90832_(int keyCode, int scanCode) {
        // The scan code is ignored here; Minecraft compares scan codes when keyCode is unknown
        // (-1).
        return key != -1 && type != InputConstants.Type.MOUSE && keyCode == key;
    }

    /** matchesMouse */
    public boolean m_90830_(int button) {
        return type == InputConstants.Type.MOUSE && key == button;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** isUnbound */
    public boolean m_90862_() {
        return key == -1;
    }

    /** getTranslatedKeyMessage */
    public Component m_90863_() {
        // Literal text here, where Minecraft gives translated key names.
        if (key == -1) return Component.m_237113_("Not Bound");
        if (type == InputConstants.Type.MOUSE) return Component.m_237113_("Button " + (key + 1));
        String n = org.lwjgl.glfw.GLFW.glfwGetKeyName(key, 0);
        return Component.m_237113_(n != null ? n : (key >= 32 && key < 127 ? String.valueOf((char) key) : "key." + key));
    }
}
