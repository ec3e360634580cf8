// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.OptionSlider;
import net.minecraft.network.chat.Component;

/** The chat settings screen; here its chat scale and line spacing sliders. */
public class ChatOptionsScreen extends Screen {
    private final Screen lastScreen;

    public ChatOptionsScreen(Screen lastScreen) {
        super(Component.translatable("options.chat.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        addRenderableWidget(new OptionSlider(f_96543_ / 2 - 155, f_96544_ / 6, 150, f_96541_.f_91066_.m_232102_(), 1.0));
        addRenderableWidget(new OptionSlider(f_96543_ / 2 + 5, f_96544_ / 6, 150, f_96541_.f_91066_.m_232101_(), 1.0));
    }

    /**
     * Options are never saved here, unlike the game.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
