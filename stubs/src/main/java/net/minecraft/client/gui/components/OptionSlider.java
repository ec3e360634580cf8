// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.components;

import net.minecraft.client.OptionInstance;

/** A slider over a 0..max double option, labelled as the game labels option sliders. */
public class OptionSlider extends AbstractWidget {
    private final OptionInstance<Double> option;
    private final double max;

    public OptionSlider(int x, int y, int width, OptionInstance<Double> option, double max) {
        super(x, y, width, 20, option.label());
        this.option = option;
        this.max = max;
    }

    private void setFrom(double mouseX) {
        double v = Math.max(0.0, Math.min(1.0, (mouseX - (x + 4)) / (width - 8))) * max;
        option.m_231514_(Math.round(v * 100.0) / 100.0);
        setMessage(option.label());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        setFrom(mouseX);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        setFrom(mouseX);
        return true;
    }
}
