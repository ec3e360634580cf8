// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The client's player; chat and commands go to the integrated server in the same process. */
public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final ServerPlayer serverSide;
    public Component actionBar;

    public LocalPlayer(Minecraft minecraft, ServerPlayer serverSide) {
        super(new GameProfile(serverSide.m_36316_().getId(), serverSide.m_36316_().getName()));
        this.minecraft = minecraft;
        this.serverSide = serverSide;
    }

    /** hasPermissions: the level the server gave this player */
    @Override
    public boolean m_20310_(int level) {
        return serverSide.m_20310_(level);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        if (overlay) actionBar = message;
        else minecraft.f_91065_.m_93076_().m_93785_(message);
    }

    /** getServerBrand */
    public String m_108629_() {
        return serverSide.f_8924_.getServerModName();
    }

    /**
     * Skips the network; the game sends chat as a packet, signed where it can.
     */
    public void sendChat(String text) {
        serverSide.f_8924_.execute(() -> serverSide.f_8924_.handleChat(serverSide, text));
    }

    public void sendCommand(String command) {
        serverSide.f_8924_.execute(() -> serverSide.f_8924_.m_129892_().performPrefixedCommand(serverSide.createCommandSourceStack(), command));
    }
}
