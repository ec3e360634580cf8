// Stand-in host launcher (the game's part, not rebuilt): starts the client and an integrated server with
// the local player, calls the mod's init as the platform loader does, fires the events the mod registered
// for, and passes chat lines typed on standard input to the chat screen, printing what the chat shows.
package chimagehost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.platform.Platform;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ChimageHost {
    public final Minecraft client;
    public final MinecraftServer server;
    public final ServerPlayer serverPlayer;
    private final Set<GuiMessage> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    private ChimageHost(Minecraft client, MinecraftServer server, ServerPlayer serverPlayer) {
        this.client = client;
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    /** Starts the game with one local player at the given operator level, and the mod in it. */
    public static ChimageHost start(String playerName, int opLevel) {
        String extraMods = System.getProperty("chimage.host.mods", "");
        for (String id : extraMods.split(",")) {
            if (!id.isBlank()) Platform.addMod(id.trim(), "1.0.0", id.trim());
        }
        Minecraft client = new Minecraft();
        MinecraftServer server = new MinecraftServer();
        client.setSingleplayerServer(server);
        client.execute(() -> openWindow(client));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName);
        server.m_6846_().setOpLevel(profile, opLevel);
        ServerPlayer serverPlayer = new ServerPlayer(server, profile);
        ChimageHost host = new ChimageHost(client, server, serverPlayer);

        // The platform loader constructs the mod before any world is opened.
        krw.mods.chimage.Chimage.init();
        host.onServer(() -> {
            CommandRegistrationEvent.EVENT.listeners().forEach(l -> l.register(server.m_129892_().m_82094_(), null, null));
            LifecycleEvent.SERVER_STARTED.listeners().forEach(l -> l.stateChanged(server));
        });
        host.onClient(() -> client.f_91074_ = new LocalPlayer(client, serverPlayer));
        host.onServer(() -> {
            server.m_6846_().placeNewPlayer(serverPlayer);
            PlayerEvent.PLAYER_JOIN.listeners().forEach(l -> l.join(serverPlayer));
        });
        host.onClient(() -> ClientPlayerEvent.CLIENT_PLAYER_JOIN.listeners().forEach(l -> l.join(client.f_91074_)));
        host.drain();
        return host;
    }

    /** A real window on the X display when there is one: the mod polls keys and buttons through GLFW. */
    private static void openWindow(Minecraft client) {
        if (System.getenv("DISPLAY") == null || !GLFW.glfwInit()) return;
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long handle = GLFW.glfwCreateWindow(client.m_91268_().m_85443_(), client.m_91268_().m_85444_(), "Minecraft 1.20.1", 0L, 0L);
        client.m_91268_().setHandle(handle);
    }

    /** The local player leaves and the server stops, with the events the game fires for both. */
    public void stop() {
        onClient(() -> {
            client.m_91152_(null);
            LocalPlayer player = client.f_91074_;
            ClientPlayerEvent.CLIENT_PLAYER_QUIT.listeners().forEach(l -> l.quit(player));
        });
        onServer(() -> {
            PlayerEvent.PLAYER_QUIT.listeners().forEach(l -> l.quit(serverPlayer));
            server.m_6846_().remove(serverPlayer);
            LifecycleEvent.SERVER_STOPPED.listeners().forEach(l -> l.stateChanged(server));
        });
        drain();
    }

    public <T> T onClient(Callable<T> task) {
        return on(client::execute, task);
    }

    public void onClient(Runnable task) {
        on(client::execute, () -> {
            task.run();
            return null;
        });
    }

    public void onServer(Runnable task) {
        on(server::execute, () -> {
            task.run();
            return null;
        });
    }

    private static <T> T on(java.util.concurrent.Executor executor, Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until neither the client's nor the server's thread has work left. */
    public void drain() {
        for (int i = 0; i < 1000; i++) {
            client.executor.flush();
            server.executor.flush();
            if (client.executor.isIdle() && server.executor.isIdle()) return;
        }
    }

    /** Opens the chat screen, types the line into its input and presses Enter, as a player does. */
    public void chat(String line) {
        onClient(() -> {
            client.m_91152_(new ChatScreen(""));
            Screen screen = client.f_91080_;
            for (char c : line.toCharArray()) screen.m_5534_(c, 0);
            screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        });
        drain();
    }

    /** Draws a frame on the client thread (and lets the window take its events). */
    public void frame() {
        onClient(() -> {
            if (client.m_91268_().m_85439_() != 0L) GLFW.glfwPollEvents();
            client.renderFrame();
        });
    }

    /** The chat messages not returned before, oldest first. */
    public List<String> newChatLines() {
        return onClient(() -> {
            List<String> out = new ArrayList<>();
            List<GuiMessage> messages = client.f_91065_.m_93076_().messages();
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (printed.add(messages.get(i))) out.add(messages.get(i).content().getString());
            }
            return out;
        });
    }

    private void printChat() {
        for (String line : newChatLines()) System.out.println("[CHAT] " + line);
    }

    public static void main(String[] args) throws Exception {
        ChimageHost host = start(System.getProperty("chimage.host.player", "Player"),
                Integer.getInteger("chimage.host.opLevel", 4));
        host.frame();
        host.printChat();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            host.chat(line);
            host.frame();
            host.printChat();
        }
        host.stop();
        host.printChat();
        System.exit(0);
    }
}
