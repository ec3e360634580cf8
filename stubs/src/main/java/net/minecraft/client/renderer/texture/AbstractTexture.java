// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        // No GL filter is set here.
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public boolean isBlur() {
        return blur;
    }

    @Override
    public void close() {
    }
}
