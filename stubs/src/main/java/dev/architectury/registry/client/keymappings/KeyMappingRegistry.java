// Stand-in for the Architectury API (the loader bridge; not served here): only what the mod calls.
package dev.architectury.registry.client.keymappings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** Key mappings the mods registered; the host's key events set their held state. */
public final class KeyMappingRegistry {
    public static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingRegistry() {
    }

    public static void register(KeyMapping mapping) {
        // This stub only lists the mapping, while Architectury also registers it with the loader.
        MAPPINGS.add(mapping);
    }
}
