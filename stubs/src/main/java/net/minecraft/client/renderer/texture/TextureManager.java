// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** Registered textures by id; a resource texture is loaded from assets/ on first use. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    /** register */
    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** getTexture: loads assets/<namespace>/<path> when nothing is registered under the id */
    public AbstractTexture m_118506_(ResourceLocation id) {
        return textures.computeIfAbsent(id, key -> {
            try (InputStream in = TextureManager.class.getResourceAsStream("/assets/" + key.getNamespace() + "/" + key.getPath())) {
                if (in != null) return new DynamicTexture(NativeImage.m_85058_(in));
            } catch (Exception ignored) {
            }
            // Missing or unreadable files give a new 16x16 image; the game uses its missing
            // texture.
            return new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, 16, 16, false));
        });
    }

    /** release */
    public void m_118513_(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public AbstractTexture registered(ResourceLocation id) {
        return textures.get(id);
    }
}
