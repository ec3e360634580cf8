// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.HostExecutor;

/** The integrated server: its thread, player list and commands. */
public class MinecraftServer {
    public final HostExecutor executor = new HostExecutor("Server thread");
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    public String getServerModName() {
        return "forge";
    }

    /** A player's chat line, as the game's packet handler passes it on. */
    public void handleChat(ServerPlayer player, String text) {
        playerList.m_243049_(PlayerChatMessage.unsigned(player.m_20148_(), text), player,
                ChatType.bind(ChatType.CHAT, Component.m_237113_(player.m_36316_().getName())));
    }

    /** The console's command source: level 4, replies on standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4);
    }
}
