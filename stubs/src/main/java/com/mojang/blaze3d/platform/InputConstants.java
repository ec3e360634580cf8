// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    /** UNKNOWN */
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    /** isKeyDown: asks GLFW for the key's state on the window. */
    public static boolean m_84830_(long window, int key) {
        // A zero window gives false here without calling GLFW, unlike the game, which always asks
        // GLFW.
        return window != 0L && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public record Key(Type type, int value) {
        /** getValue */
        public int m_84873_() {
            return value;
        }
    }
}
