// Stand-in for the Architectury API (the loader bridge; not served here): only what the mod calls.
package dev.architectury.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * In-process networking between the client and the integrated server: a send hands a copy of the
 * buffer to the receiver registered for the channel on the other side, with the player as context;
 * queue runs a task on that side's main thread.
 */
public final class NetworkManager {
    private static final Map<ResourceLocation, NetworkReceiver> C2S = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, NetworkReceiver> S2C = new ConcurrentHashMap<>();

    private NetworkManager() {
    }

    public enum Side {
        S2C, C2S
    }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(FriendlyByteBuf buf, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable task);
    }

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver receiver) {
        (side == Side.C2S ? C2S : S2C).put(id, receiver);
    }

    public static void sendToServer(ResourceLocation id, FriendlyByteBuf buf) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        ServerPlayer sender = null;
        for (ServerPlayer p : mc.getSingleplayerServer().m_6846_().m_11314_()) {
            if (p.m_20148_().equals(mc.f_91074_.m_20148_())) sender = p;
        }
        if (sender != null) receiveFromPlayer(sender, id, buf);
    }

    /** A packet arriving at the server on a player's connection: the local player's or a remote one's. */
    public static void receiveFromPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        NetworkReceiver receiver = C2S.get(id);
        if (receiver == null) return;
        receiver.receive(buf.copy(), new PacketContext() {
            public Player getPlayer() {
                return player;
            }

            public void queue(Runnable task) {
                player.f_8924_.execute(task);
            }
        });
    }

    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        NetworkReceiver receiver = S2C.get(id);
        Minecraft mc = Minecraft.m_91087_();
        // Only a local player's client gets the packet; for remote players this does nothing,
        // unlike Architectury, which sends it over their connection.
        if (receiver == null || !player.isLocal()) return;
        receiver.receive(buf.copy(), new PacketContext() {
            public Player getPlayer() {
                return mc.f_91074_;
            }

            public void queue(Runnable task) {
                mc.execute(task);
            }
        });
    }

    public static void sendToPlayers(Iterable<ServerPlayer> players, ResourceLocation id, FriendlyByteBuf buf) {
        for (ServerPlayer p : players) sendToPlayer(p, id, buf);
    }
}
