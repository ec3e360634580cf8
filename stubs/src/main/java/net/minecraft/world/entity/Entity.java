// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    protected final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** hasPermissions */
    public abstract boolean m_20310_(int level);
}
