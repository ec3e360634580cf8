// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: draws the batch */
    public void m_85914_() {
        // Nothing is drawn here: the batch is only ended and its vertex count dropped.
        builder.end();
    }
}
