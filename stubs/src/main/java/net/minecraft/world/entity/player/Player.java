// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final GameProfile profile;

    protected Player(GameProfile profile) {
        // A null id is kept; the game derives one.
        super(profile.getId());
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** displayClientMessage: to the chat, or to the action bar when overlay */
    public abstract void m_5661_(Component message, boolean overlay);
}
