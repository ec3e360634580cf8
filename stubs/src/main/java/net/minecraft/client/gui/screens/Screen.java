// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** A screen: its size, widgets, and the input events the host hands it. */
public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;
    protected final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** init(Minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        widgets.clear();
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    /** render */
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : widgets) w.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics guiGraphics) {
        guiGraphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    /** keyPressed */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled here; Minecraft's screens also move focus with Tab and the arrow
        // keys.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** keyReleased */
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped */
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : widgets) {
            if (w.mouseClicked(mouseX, mouseY, button)) {
                focused = w;
                return true;
            }
        }
        return false;
    }

    private AbstractWidget focused;

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release reaches no widget here, while Minecraft passes it to the widget under the
        // pointer.
        focused = null;
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags of any button reach the clicked widget here, while Minecraft forwards only
        // left-button drags.
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** removed */
    public void m_7861_() {
    }

    /** onFilesDrop */
    public void m_7400_(List<Path> paths) {
    }

    /** handleComponentClicked */
    public boolean m_5561_(Style style) {
        if (style == null || style.m_131182_() == null) return false;
        ClickEvent event = style.m_131182_();
        // Only RUN_COMMAND acts here, and text without a leading slash is sent as chat; Minecraft
        // refuses such text and logs an error, and it also opens links, suggests commands and
        // copies to the clipboard.
        if (event.m_130622_() == ClickEvent.Action.RUN_COMMAND) {
            String command = event.m_130623_();
            if (command.startsWith("/")) f_96541_.f_91074_.sendCommand(command.substring(1));
            else f_96541_.f_91074_.sendChat(command);
            return true;
        }
        return false;
    }

    private static boolean keyDown(int key) {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && InputConstants.m_84830_(mc.m_91268_().m_85439_(), key);
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        // Checks the Control keys on every system, while Minecraft checks the Command keys instead
        // on macOS.
        return keyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || keyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return keyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || keyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** hasAltDown */
    public static boolean m_96639_() {
        return keyDown(GLFW.GLFW_KEY_LEFT_ALT) || keyDown(GLFW.GLFW_KEY_RIGHT_ALT);
    }
}
