package krw.mods.chimage.client;

import java.util.UUID;

/**
 * Where a chat image was drawn in the chat's local coordinates, for the click hit test.
 */
public class ImageBounds {
    /**
     * Every field is final, so the bounds keep the values they were drawn with.
     */
    public final UUID imageId;
    public final int x;
    public final float y;
    public final int width;
    public final int height;

    public ImageBounds(UUID imageId, int x, float y, int width, int height) {
        this.imageId = imageId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
