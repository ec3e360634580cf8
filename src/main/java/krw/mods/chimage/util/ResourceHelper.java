package krw.mods.chimage.util;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds resource locations in one place, so every caller makes them the same way.
 */
public class ResourceHelper {
    public static ResourceLocation create(String namespace, String path) {
        // Namespace and path are passed on exactly as given, with no change of case here.
        return new ResourceLocation(namespace, path);
    }
}
