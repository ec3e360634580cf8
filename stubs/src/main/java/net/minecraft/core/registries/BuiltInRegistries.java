// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /** ITEM: the game's items and those that loaded mods add. */
    public static final ItemRegistry f_257033_ = new ItemRegistry();

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        private final Map<ResourceLocation, Item> items = new ConcurrentHashMap<>();

        public Item register(ResourceLocation id) {
            // A duplicate id returns the existing item, where the game's registry throws.
            return items.computeIfAbsent(id, Item::new);
        }

        /** containsKey */
        public boolean m_7804_(ResourceLocation id) {
            return items.containsKey(id);
        }
    }
}
