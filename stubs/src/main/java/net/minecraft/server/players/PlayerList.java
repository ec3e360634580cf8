// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server, their operator levels, and chat broadcast. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> opLevels = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public void setOpLevel(GameProfile profile, int level) {
        // Levels here are keyed by profile name; the game's operator list goes by the profile's
        // UUID.
        opLevels.put(profile.getName(), level);
    }

    public int getOpLevel(GameProfile profile) {
        return opLevels.getOrDefault(profile.getName(), 0);
    }

    /** broadcastChatMessage(PlayerChatMessage, ServerPlayer, ChatType.Bound) */
    public void m_243049_(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound boundChatType) {
        // The server decorates the text once and every player receives that same text; the game
        // sends each player the message with its bound chat type instead.
        Component decorated = boundChatType.decorate(message.m_245692_());
        for (ServerPlayer p : players) p.sendChatMessage(decorated);
    }

    /** broadcastSystemMessage(Component, boolean) */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.m_5661_(message, overlay);
    }
}
