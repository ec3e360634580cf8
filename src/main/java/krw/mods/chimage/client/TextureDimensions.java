package krw.mods.chimage.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pixel size of each decoded image texture. Written from the GIF decoder thread too, so the map
 * is concurrent.
 */
public class TextureDimensions {
    private static final Map<UUID, int[]> DIMENSIONS = new ConcurrentHashMap<>();

    /**
     * Returns {width, height}, or null while the image is not decoded.
     */
    public static int[] get(UUID imageId) {
        // This is the array put stored, not a copy, so writing into it changes the stored size.
        return DIMENSIONS.get(imageId);
    }

    public static void put(UUID imageId, int width, int height) {
        // A later put for the same id replaces the size.
        DIMENSIONS.put(imageId, new int[] {width, height});
    }

    public static void clear() {
        DIMENSIONS.clear();
    }
}
