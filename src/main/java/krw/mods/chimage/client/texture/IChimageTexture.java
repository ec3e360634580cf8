/*
 * Common frame, spoiler, playback and release calls for static and animated images.
 */
package krw.mods.chimage.client.texture;

import net.minecraft.resources.ResourceLocation;

public interface IChimageTexture {
    ResourceLocation getCurrentFrame(boolean isHovered);
    ResourceLocation getCurrentSpoilerFrame(boolean isHovered);
    void togglePlayback();
    void release();
}
