// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Render state that callers read back: shader colour, blend, shader and bound texture. */
public final class RenderSystem {
    private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private static boolean blend;
    private static Supplier<ShaderInstance> shader;
    private static final ResourceLocation[] textures = new ResourceLocation[12];

    private RenderSystem() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor.clone();
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    /**
     * This is empty, as are enableCull and blendFuncSeparate below, whereas the game's methods set
     * OpenGL blend and cull state; this stub neither keeps nor reports that state.
     */
    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        textures[unit] = texture;
    }

    public static ResourceLocation getShaderTexture(int unit) {
        return textures[unit];
    }
}
