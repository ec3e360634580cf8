/*
 * Checks how server settings travel between the config files, the integrated server and the client
 * of one shared game from TestHost. Packets are encoded into a FriendlyByteBuf and sent either
 * from the server to the test player or from the client to the server. drain then lets both
 * threads handle them before any assertion. join fires the server's join event, whose version and
 * config sync fill ClientServerState. All tests share that game and the static config classes, so
 * restore puts back the operator level, local settings, access rules and autoDownload, saves them
 * and joins again so the client matches.
 */
package krw.mods.chimage.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import chimagehost.ChimageHost;
import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.TestHost;
import krw.mods.chimage.client.ClientServerState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Server settings between the integrated server, the client and the config files. */
class ConfigSyncTest {
    final ChimageHost host = TestHost.get();

    @AfterEach
    void restore() {
        // Some tests lower the player's operator level. Level 4 is restored first so that later
        // tests may update the config.
        host.server.m_6846_().setOpLevel(host.serverPlayer.m_36316_(), 4);
        // This call takes twelve positional values. The tenth is the upload cooldown, the eleventh
        // allows commands with images, and the last lists the allowed commands, as the first
        // test's assertions show.
        ServerConfig.updateLocalServerConfig(10, 1920, 1080, 30000, 5, "http://placeholder.chimage.fake/", false, false, 8080, 3, true, "/msg,/tell,/w,/whisper");
        AccessConfig.mode = AccessConfig.Mode.EVERYONE;
        AccessConfig.users.clear();
        AccessConfig.save();
        ClientConfig.autoDownload = true;
        ClientConfig.save();
        // Joining last makes the client receive the values just restored.
        join();
    }

    /** The player joins: the server fires its join event, and the client takes the sync packets. */
    void join() {
        host.onServer(() -> PlayerEvent.PLAYER_JOIN.listeners().forEach(l -> l.join(host.serverPlayer)));
        // Without the drain, the sync packets would still be waiting on the client's thread when
        // the assertions run.
        host.drain();
    }

    static JsonObject json(String name) throws Exception {
        try (FileReader in = new FileReader(new File("config", name))) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    /**
     * This is an unpooled heap buffer that grows as the packet's encode writes into it.
     */
    static FriendlyByteBuf buf(Consumer<FriendlyByteBuf> packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        packet.accept(buf);
        return buf;
    }

    /**
     * This sends from the server to the test's player, and the client handles the packet on the
     * next drain. In the version test, however, the refusal surfaces from this call itself.
     */
    static void toClient(ResourceLocation channel, Consumer<FriendlyByteBuf> packet) {
        NetworkManager.sendToPlayer(TestHost.get().serverPlayer, channel, buf(packet));
    }

    @Test
    void joinSyncsTheServersValuesAndQuitRevertsToTheLocalOnes() {
        ServerConfig.updateLocalServerConfig(10, 1920, 1080, 30000, 5, "http://placeholder.chimage.fake/", false, false, 8080, 7, false, "/tell");
        AccessConfig.mode = AccessConfig.Mode.BLACKLIST;
        AccessConfig.users.clear();
        AccessConfig.users.add("griefer");
        // serverVersion is cleared so the assertion below shows that this join set it.
        ClientServerState.serverVersion = null;
        join();
        assertEquals("1.0.0", ClientServerState.serverVersion);
        assertEquals(7, ClientServerState.uploadCooldown);
        assertFalse(ClientServerState.allowCommandsWithImages);
        assertEquals("/tell", ClientServerState.allowedImageCommands);
        assertEquals("/tell", ServerConfig.allowedImageCommands);
        assertEquals(AccessConfig.Mode.BLACKLIST, ClientServerState.accessMode);
        assertEquals(List.of("griefer"), ClientServerState.accessUsers);

        // Values a server synced are dropped on leaving; the install's own come back.
        toClient(ImageNetworking.CONFIG_SYNC_S2C, b -> new ConfigSyncPacket(2, 640, 480, 1000, 1, "http://other/", true, "NOONE", "", true, 9000, 30, true, "/w").encode(b));
        host.drain();
        assertEquals(640, ServerConfig.maxWidth);
        // Quitting clears serverVersion and restores the effective values from the local ones: a
        // width of 1920, a cooldown of 7 and "/tell".
        host.onClient(() -> ClientPlayerEvent.CLIENT_PLAYER_QUIT.listeners().forEach(l -> l.quit(host.client.f_91074_)));
        assertNull(ClientServerState.serverVersion);
        assertEquals(1920, ServerConfig.maxWidth);
        assertEquals(7, ServerConfig.uploadCooldown);
        assertEquals("/tell", ServerConfig.allowedImageCommands);
    }

    @Test
    void aClientOfAnotherVersionIsRefused() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> toClient(ImageNetworking.VERSION_SYNC_S2C, b -> new VersionSyncPacket("0.9.0").encode(b)));
        // The server's 0.9.0 differs from this client's 1.0.0, so the handler throws with both
        // versions in the message.
        assertEquals("Chimage Version Mismatch! Server: 0.9.0, Client: 1.0.0", e.getMessage());
        // A config sync without a version before it comes from a server without the mod's version.
        ClientServerState.serverVersion = null;
        // This is the shorter twelve-value form of the packet. Because no version was received
        // first, the handler refuses it as well.
        assertThrows(IllegalStateException.class, () -> toClient(ImageNetworking.CONFIG_SYNC_S2C,
                b -> new ConfigSyncPacket(10, 1920, 1080, 30000, 5, "x", false, "EVERYONE", "", false, 8080, 3).encode(b)));
    }

    void update(int maxWidth, String mode, String users) {
        // Reading the chat here marks the old lines as seen, so the test's next read holds only
        // the server's reply.
        host.newChatLines();
        host.onClient(() -> ImageNetworking.sendToServer(ImageNetworking.SERVER_CONFIG_UPDATE_C2S, buf(b -> new ServerConfigUpdatePacket(
                10, maxWidth, 1080, 30000, 5, "http://placeholder.chimage.fake/", false, mode, users, false, 8080, 3, true, "/w").encode(b))));
        host.drain();
    }

    @Test
    void anOperatorsClientUpdatesSavesAndSyncsTheServerConfig() throws Exception {
        // The user list is stored trimmed and in lower case, so "Tester, Bob" comes back as tester
        // and bob.
        update(1234, "WHITELIST", "Tester, Bob");
        assertTrue(host.newChatLines().contains("§a[Chimage] Server configuration updated successfully."));
        assertEquals(1234, ServerConfig.localMaxWidth);
        assertEquals(1234, json("chimage-server.json").get("maxWidth").getAsInt());
        assertEquals("/w", json("chimage-server.json").get("allowedImageCommands").getAsString());
        assertEquals("WHITELIST", json("chimage-access.json").get("mode").getAsString());
        assertEquals(AccessConfig.Mode.WHITELIST, ClientServerState.accessMode);
        assertEquals("/w", ClientServerState.allowedImageCommands);
        assertEquals(List.of("tester", "bob"), ClientServerState.accessUsers);
        // The local player is allowed by the new whitelist, so the upload is not refused.
        assertTrue(ImageTransferTest.accepted("You do not have permission to upload images."));

        // At operator level 0 the update is refused, and neither the width nor the access mode
        // changes.
        host.server.m_6846_().setOpLevel(host.serverPlayer.m_36316_(), 0);
        update(999, "NOONE", "");
        assertTrue(host.newChatLines().contains("§c[Chimage] You do not have permission to update server config."));
        assertEquals(1234, ServerConfig.localMaxWidth);
        assertEquals(AccessConfig.Mode.WHITELIST, AccessConfig.mode);
    }

    @Test
    void configFilesAreCreatedReadBackAndSavedOnChange() throws Exception {
        for (String name : new String[] {"chimage-client.json", "chimage-server.json", "chimage-access.json"}) {
            // delete returns false for a missing file, so this also checks that each file existed.
            assertTrue(new File("config", name).delete());
        }
        // Loading with no file present writes one with the defaults read back below.
        ClientConfig.load();
        ServerConfig.load();
        AccessConfig.load();
        assertTrue(json("chimage-client.json").get("autoDownload").getAsBoolean());
        assertEquals(10, json("chimage-server.json").get("maxFileSizeMB").getAsInt());
        assertEquals("EVERYONE", json("chimage-access.json").get("mode").getAsString());

        // Each file names only some fields, and loading takes those values, as the assertions
        // below show.
        try (FileWriter out = new FileWriter("config/chimage-client.json")) {
            out.write("{\"autoDownload\": false}");
        }
        try (FileWriter out = new FileWriter("config/chimage-server.json")) {
            out.write("{\"maxWidth\": 800, \"uploadCooldown\": 9}");
        }
        try (FileWriter out = new FileWriter("config/chimage-access.json")) {
            out.write("{\"mode\": \"BLACKLIST\", \"users\": [\"griefer\"]}");
        }
        ClientConfig.load();
        ServerConfig.load();
        AccessConfig.load();
        assertFalse(ClientConfig.autoDownload);
        assertEquals(800, ServerConfig.maxWidth);
        // The cooldown from the file goes into the local value, which is the one restored on
        // leaving a server.
        assertEquals(9, ServerConfig.localUploadCooldown);
        assertEquals(AccessConfig.Mode.BLACKLIST, AccessConfig.mode);
        // The list holds griefer while the name given is Griefer, so the check ignores case.
        assertFalse(AccessConfig.canPlayerUpload("Griefer"));

        // The server sets a client option the way its command does; the client saves it.
        toClient(ImageNetworking.CLIENT_ACTION_S2C, b -> new ClientActionPacket("set_config", "autoDownload", "true").encode(b));
        host.drain();
        assertTrue(json("chimage-client.json").get("autoDownload").getAsBoolean());
    }
}
