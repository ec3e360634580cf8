/*
 * Wraps one texture and an optional spoiler texture, with no playback, so every call returns the
 * same locations regardless of hover.
 */
package krw.mods.chimage.client.texture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class StaticChimageTexture implements IChimageTexture {
    private final ResourceLocation texture;
    private final ResourceLocation spoilerTexture;

    public StaticChimageTexture(ResourceLocation texture, ResourceLocation spoilerTexture) {
        this.texture = texture;
        this.spoilerTexture = spoilerTexture;
    }

    @Override
    public ResourceLocation getCurrentFrame(boolean isHovered) { return texture; }

    /**
     * A null spoiler falls back to the plain texture.
     */
    @Override
    public ResourceLocation getCurrentSpoilerFrame(boolean isHovered) { return spoilerTexture != null ? spoilerTexture : texture; }

    @Override
    public void togglePlayback() { /* Static images don't toggle */ }

    @Override
    public void release() {
        if (texture != null) Minecraft.m_91087_().m_91097_().m_118513_(texture);
        // The identity check avoids passing the same location to m_118513_ twice when both fields
        // hold it.
        if (spoilerTexture != null && spoilerTexture != texture) Minecraft.m_91087_().m_91097_().m_118513_(spoilerTexture);
    }
}
