// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Collects vertices between begin and end; nothing is drawn (there is no renderer). */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private int vertices;

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        vertices = 0;
    }

    /** vertex(Matrix4f, x, y, z) */
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        matrix.transform(new Vector4f(x, y, z, 1.0f));
        return this;
    }

    /**
     * Colour is dropped here, and so is uv below: only the vertex count is kept.
     */
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    public void m_5752_() {
        vertices++;
    }

    /** Ends the batch; returns how many vertices it held. */
    public int end() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return vertices;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }
}
