// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player or the console, with a permission level; replies go back to it. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String name;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String name, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    private void reply(Component message) {
        if (player != null) player.m_5661_(message, false);
        else System.out.println("[Server] " + message.getString());
    }

    /** sendSuccess; when broadcast, other operators see it too */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component m = message.get();
        reply(m);
        if (broadcastToOps) {
            // No game rule or silent flag is checked before telling other operators, unlike the
            // game.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p != player && p.m_20310_(2)) {
                    p.m_5661_(Component.m_237110_("chat.type.admin", name, m).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
                }
            }
        }
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        reply(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
