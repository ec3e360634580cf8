// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

import java.util.List;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.HostExecutor;

/** The client: its thread, window, options, HUD, screen and player. */
public class Minecraft {
    private static Minecraft instance;

    public final HostExecutor executor = new HostExecutor("Render thread");
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent(this);
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** gui */
    public final Gui f_91065_;
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    private boolean localServer;
    private net.minecraft.server.MinecraftServer singleplayerServer;
    private int ticks;
    /** The last tooltip drawn, for whoever checks what a frame showed. */
    public List<Component> lastTooltip = List.of();
    /** The textures and text the last frame drew, with their boxes on screen, for the same. */
    public List<GuiGraphics.Drawn> lastDrawn = new java.util.ArrayList<>();

    public Minecraft() {
        // getInstance gives the client constructed last.
        instance = this;
        f_91065_ = new Gui(this);
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public boolean isSameThread() {
        return executor.isSameThread();
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getToasts */
    public ToastComponent m_91300_() {
        return toasts;
    }

    /** isLocalServer */
    public boolean m_91090_() {
        return localServer;
    }

    public net.minecraft.server.MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(net.minecraft.server.MinecraftServer server) {
        this.singleplayerServer = server;
        this.localServer = server != null;
    }

    /** setScreen */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        // Unlike Minecraft, a screen set again is not removed, and null stays null instead of
        // opening a title or death screen.
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Draws one frame: the chat, the screen and the toasts, with the mouse where it is. */
    public void renderFrame() {
        ticks++;
        double scale = window.m_85449_();
        int mouseX = (int) (f_91067_.m_91589_() / scale);
        int mouseY = (int) (f_91067_.m_91594_() / scale);
        GuiGraphics g = new GuiGraphics(this);
        lastTooltip = List.of();
        lastDrawn = new java.util.ArrayList<>();
        f_91065_.m_93076_().m_280165_(g, ticks, mouseX, mouseY);
        if (f_91080_ != null) f_91080_.m_88315_(g, mouseX, mouseY, 0.0F);
        toasts.render(g);
    }
}
