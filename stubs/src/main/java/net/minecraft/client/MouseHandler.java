// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

/** The mouse position in window pixels, as the host last moved it. */
public class MouseHandler {
    private double x;
    private double y;

    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** xpos */
    public double m_91589_() {
        return x;
    }

    /** ypos */
    public double m_91594_() {
        return y;
    }
}
