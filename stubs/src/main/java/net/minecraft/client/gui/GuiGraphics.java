// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The GUI draw context. Nothing is rasterised (there is no renderer): draw calls keep the state that
 * callers read back (pose stack, scissor stack, shader colour), and text draws return the x after the
 * text as the game's do.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** A texture (by its location) or a text drawn, with its box on screen (the pose applied). */
    public record Drawn(String what, int x1, int y1, int x2, int y2) {
    }

    private void drawn(String what, int x1, int y1, int x2, int y2) {
        if (minecraft == null) return;
        org.joml.Vector3f a = pose.m_85850_().m_252922_().transformPosition(x1, y1, 0, new org.joml.Vector3f());
        org.joml.Vector3f b = pose.m_85850_().m_252922_().transformPosition(x2, y2, 0, new org.joml.Vector3f());
        minecraft.lastDrawn.add(new Drawn(what, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)));
    }

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        // Only the stack is kept, so nothing is clipped.
        int[] box = {x1, y1, x2, y2};
        int[] top = scissors.peek();
        if (top != null) {
            box = new int[] {Math.max(x1, top[0]), Math.max(y1, top[1]), Math.min(x2, top[2]), Math.min(y2, top[3])};
        }
        scissors.push(box);
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public int[] scissor() {
        return scissors.peek();
    }

    /** setColor */
    public void m_280246_(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /** flush */
    public void m_280262_() {
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** drawString(Font, String, x, y, color) with shadow */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) drawn(text, x, y, x + font.m_92895_(text), y + 9);
        return text == null ? 0 : x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn(text.getString(), x, y, x + font.m_92852_(text), y + 9);
        return x + font.m_92852_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Font, FormattedCharSequence, x, y, color) with shadow */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        // Adds nothing to lastDrawn, unlike the String and Component overloads.
        return x + font.m_92724_(text) + 1;
    }

    /** drawCenteredString(Font, String, x, y, color) */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    /** blit(texture, x, y, u, v, width, height) on a 256x256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        m_280163_(texture, x, y, u, v, width, height, 256, 256);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        m_280411_(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        RenderSystem.setShaderTexture(0, texture);
        drawn(texture.toString(), x, y, x + width, y + height);
    }

    /** renderItem */
    public void m_280203_(ItemStack stack, int x, int y) {
    }

    /** renderTooltip(Font, Component, x, y) */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        m_280666_(font, List.of(text), mouseX, mouseY);
    }

    /** renderComponentTooltip(Font, List, x, y) */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        // Only records the lines; Minecraft draws the tooltip box.
        if (minecraft != null) minecraft.lastTooltip = List.copyOf(lines);
    }
}
