// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server; messages to it reach the client's chat when it is the local player. */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.f_8924_ = server;
    }

    @Override
    public boolean m_20310_(int level) {
        return f_8924_.m_6846_().getOpLevel(m_36316_()) >= level;
    }

    public boolean isLocal() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(m_20148_());
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        // Messages to players other than the local one are dropped here, where the game sends them
        // over the network.
        if (isLocal()) {
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> mc.f_91074_.m_5661_(message, overlay));
        }
    }

    /** sendChatMessage: a decorated player chat message */
    public void sendChatMessage(Component decorated) {
        if (isLocal()) {
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> mc.f_91065_.m_93076_().m_240964_(decorated, null, null));
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        int level = 0;
        for (int l = 4; l > 0; l--) {
            if (m_20310_(l)) {
                level = l;
                break;
            }
        }
        return new CommandSourceStack(f_8924_, this, m_36316_().getName(), level);
    }
}
