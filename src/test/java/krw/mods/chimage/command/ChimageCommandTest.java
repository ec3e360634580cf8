/*
 * Runs the /chimage commands as the local player typing in chat, and checks both the replies and
 * the side effects. Side effects include the saved JSON files under "config", the values synced to
 * the client, the built-in image host, debug downloads, the access list and the config screen.
 * `chat` returns the reply text, and `assertShows` checks that the reply contains the expected
 * text. Tests that change shared settings save the old values first and set them back through the
 * same commands in `finally`. Parser errors and permission limits are checked last, including
 * commands sent from the server console instead of a player.
 */
package krw.mods.chimage.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import chimagehost.ChimageHost;
import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;
import io.netty.buffer.Unpooled;
import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.TestHost;
import krw.mods.chimage.client.ClientImageReceiver;
import krw.mods.chimage.client.ClientServerState;
import krw.mods.chimage.host.ChimageHostServer;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ImageStartPacket;
import me.shedaniel.clothconfig2.api.ConfigScreen;
import net.minecraft.network.FriendlyByteBuf;

/** The /chimage commands and the config screen, typed in chat as the local player does. */
class ChimageCommandTest {
    /**
     * One shared host instance serves every test in the class.
     */
    private static final ChimageHost host = TestHost.get();

    private static String chat(String line) {
        return TestHost.chat(line);
    }

    /**
     * Checks for a substring, so only the stable part of a reply needs to match; the whole reply
     * is shown on failure.
     */
    private static void assertShows(String expected, String reply) {
        assertTrue(reply.contains(expected), reply);
    }

    /**
     * Reads the named file from the "config" directory as the server or client saved it.
     */
    private static String config(String file) throws Exception {
        return Files.readString(Path.of("config", file));
    }

    @Test
    void configServerShowsSetsSavesAndSyncs() throws Exception {
        int cooldown = ServerConfig.uploadCooldown;
        String url = ServerConfig.placeholderUrl;
        try {
            // One command must update the value, write it to chimage-server.json and sync it to
            // the client.
            assertShows("Server config updated: uploadCooldown = 7", chat("/chimage config server uploadCooldown 7"));
            assertShows("\"uploadCooldown\": 7", config("chimage-server.json"));
            assertEquals(7, host.onClient(() -> ClientServerState.uploadCooldown));
            assertShows("Current server config: uploadCooldown = 7", chat("/chimage config server uploadCooldown"));
            // A quoted string argument can hold the ":" and "/" characters of a URL.
            assertShows("Server config updated: placeholderUrl = http://img.test/", chat("/chimage config server placeholderUrl \"http://img.test/\""));
            assertShows("\"placeholderUrl\": \"http://img.test/\"", config("chimage-server.json"));
        } finally {
            chat("/chimage config server uploadCooldown " + cooldown);
            chat("/chimage config server placeholderUrl \"" + url + "\"");
        }
    }

    @Test
    void configClientAndDebugAreShownAndSavedByTheClient() throws Exception {
        float whitening = ClientConfig.spoilerWhitening;
        try {
            assertShows("Updated client config: spoilerWhitening = 0.25", chat("/chimage config client spoilerWhitening 0.25"));
            assertShows("\"spoilerWhitening\": 0.25", config("chimage-client.json"));
            // The debug branch reports a client setting using the same reply wording as the client
            // config branch.
            assertShows("Current client config: viewBoundingBoxes = " + ClientConfig.viewBoundingBoxes, chat("/chimage debug viewBoundingBoxes"));
        } finally {
            chat("/chimage config client spoilerWhitening " + whitening);
        }
    }

    @Test
    void serverStartsReportsAndStopsTheImageHost() throws Exception {
        boolean enabled = ServerConfig.enableBuiltInHostServer;
        int port = ServerConfig.builtInHostServerPort;
        // Port 0 lets the system pick a free loopback port; the socket is closed before the host
        // server starts, so the host can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ServerConfig.builtInHostServerPort = free.getLocalPort();
        }
        ServerConfig.enableBuiltInHostServer = true;
        try {
            assertShows("Started Image Host Server on port " + ServerConfig.builtInHostServerPort, chat("/chimage server start"));
            // NO_PROXY makes the request go straight to loopback; any response code above 0 shows
            // the server answered.
            HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + ServerConfig.builtInHostServerPort + "/").openConnection(Proxy.NO_PROXY);
            assertTrue(get.getResponseCode() > 0);
            get.disconnect();
            // The server was just started, so its uptime still begins with 00:00:.
            assertShows("Image Host Server is running. Uptime: 00:00:", chat("/chimage server status"));
            assertShows("active files in storage", chat("/chimage server getActiveFiles"));
            assertShows("HTTP Server listening on port " + ServerConfig.builtInHostServerPort, chat("/chimage server getLatestLog"));
            assertShows("served from: " + Path.of("ImageHost").toAbsolutePath(), chat("/chimage server getWebsitePath"));
            assertShows("Stopped Image Host Server.", chat("/chimage server stop"));
            assertShows("Image Host Server is offline.", chat("/chimage server status"));
        } finally {
            // Stops the host if an assertion failed while it was running, then restores both
            // settings.
            if (ChimageHostServer.isRunning()) ChimageHostServer.stopServer();
            ServerConfig.enableBuiltInHostServer = enabled;
            ServerConfig.builtInHostServerPort = port;
        }
    }

    @Test
    void versionComesFromThePlatform() {
        Mod mod = Platform.getMod("chimage");
        // Registers version 2.3.4 under the same name, and the reply must report it. The real
        // version is put back in `finally`.
        Platform.addMod("chimage", "2.3.4", mod.getName());
        try {
            assertShows("Chimage Version: 2.3.4 | Game: " + Platform.getMinecraftVersion() + " | Loader: Forge", chat("/chimage version"));
        } finally {
            Platform.addMod("chimage", mod.getVersion(), mod.getName());
        }
    }

    @Test
    void debugDownloadsStreamATestImageToThePlayer() throws Exception {
        // A snapshot of the existing download ids, so only the two downloads started here are
        // counted.
        Set<UUID> before = host.onClient(() -> new HashSet<>(ClientImageReceiver.downloadEndTimes.keySet()));
        String reply = chat("/chimage debug download size 1") + chat("/chimage debug download time 1");
        assertShows("Starting debug size download of 1 MB...", reply);
        assertShows("Starting debug slow download for 1 seconds...", reply);
        Map<UUID, Integer> received = new HashMap<>();
        // Polls every 100 ms for up to 20 seconds, draining pending work each time, until two new
        // downloads have finished.
        for (long end = System.currentTimeMillis() + 20_000; received.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            host.drain();
            received = host.onClient(() -> {
                Map<UUID, Integer> sizes = new HashMap<>();
                for (UUID id : ClientImageReceiver.downloadEndTimes.keySet()) {
                    if (!before.contains(id)) sizes.put(id, ClientImageReceiver.imageFileSizes.get(id));
                }
                return sizes;
            });
        }
        assertEquals(2, received.size());
        // The size download of 1 MB must arrive as 1024 * 1024 bytes.
        assertTrue(received.containsValue(1024 * 1024), received.toString());
        reply += String.join("\n", host.newChatLines());
        // The -1 limit keeps trailing empty parts, so the number of parts minus one is the number
        // of notices; the test expects two.
        assertEquals(2, reply.split("\\[Debug Image attached via Chimage]", -1).length - 1, reply);
    }

    @Test
    void accessEditsSavesAndSyncsTheListAndUploadsFollowIt() throws Exception {
        AccessConfig.Mode mode = AccessConfig.mode;
        try {
            assertShows("Added Tester to the access list.", chat("/chimage access add Tester"));
            assertShows("Chimage access mode set to BLACKLIST", chat("/chimage access mode blacklist"));
            assertShows("Current access mode: BLACKLIST", chat("/chimage access mode"));
            // The access file stores the name in lower case, "tester".
            assertShows("tester", config("chimage-access.json"));
            assertEquals(AccessConfig.Mode.BLACKLIST, host.onClient(() -> ClientServerState.accessMode));
            assertTrue(host.onClient(() -> ClientServerState.accessUsers.contains("tester")));
            assertShows("Access List (" + AccessConfig.users.size() + "): ", chat("/chimage access list"));
            host.newChatLines();
            // The client sends a start packet itself, bypassing the chat checks, so the server
            // must be the one to refuse it.
            host.onClient(() -> {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                new ImageStartPacket(UUID.randomUUID(), 10, 1, 1, 1, "").encode(buf);
                ImageNetworking.sendToServer(ImageNetworking.IMAGE_START_C2S, buf);
            });
            host.drain();
            assertShows("You do not have permission to upload images.", String.join("\n", host.newChatLines()));
            assertShows("Removed Tester from the access list.", chat("/chimage access remove Tester"));
            assertFalse(config("chimage-access.json").contains("tester"));
        } finally {
            // Removing again is harmless if the test already removed the name; the mode is then
            // restored.
            chat("/chimage access remove Tester");
            chat("/chimage access mode " + mode);
        }
    }

    @Test
    void namesTypedIntoTheAccessFileMatchInAnyCase() throws Exception {
        AccessConfig.Mode mode = AccessConfig.mode;
        // The file is written by hand with a mixed-case name and loaded directly, without any
        // command.
        Files.writeString(Path.of("config", "chimage-access.json"), "{\"mode\": \"WHITELIST\", \"users\": [\"Edited_User\"]}");
        AccessConfig.load();
        try {
            assertTrue(AccessConfig.canPlayerUpload("Edited_User"));
            assertShows("Removed Edited_User from the access list.", chat("/chimage access remove Edited_User"));
        } finally {
            // Clears the list in memory, then saves through the mode command.
            AccessConfig.users.clear();
            chat("/chimage access mode " + mode);
        }
    }

    @Test
    void configUiSavesTheClientConfigAndSendsServerChangesForAnOperator() throws Exception {
        float whitening = ClientConfig.spoilerWhitening;
        int cooldown = ServerConfig.uploadCooldown;
        try {
            chat("/chimage configui");
            host.onClient(() -> {
                // The command leaves a ConfigScreen open; its entries are found by their labels.
                ConfigScreen screen = (ConfigScreen) host.client.f_91080_;
                // 30 percent is saved as 0.3.
                screen.getEntry("Spoiler Whitening (%)").setText("30");
                screen.getEntry("Upload Cooldown (s)").setText(String.valueOf(cooldown + 5));
                assertTrue(screen.save());
            });
            // Drains pending work so the server change from the screen has been applied before the
            // files and chat are checked.
            host.drain();
            assertShows("\"spoilerWhitening\": 0.3", config("chimage-client.json"));
            assertShows("Server configuration updated successfully.", String.join("\n", host.newChatLines()));
            assertShows("\"uploadCooldown\": " + (cooldown + 5), config("chimage-server.json"));
            assertEquals(cooldown + 5, host.onClient(() -> ClientServerState.uploadCooldown));
        } finally {
            chat("/chimage config client spoilerWhitening " + whitening);
            chat("/chimage config server uploadCooldown " + cooldown);
        }
    }

    @Test
    void parserRefusesUnknownSubcommandsBadNumbersAndOutOfBoundValues() {
        int chunkSize = ServerConfig.chunkSize;
        assertShows("Incorrect argument for command", chat("/chimage bogus"));
        assertShows("Expected integer", chat("/chimage config server maxFileSizeMB abc"));
        assertShows("Integer must not be less than 1000, found 999", chat("/chimage config server chunkSize 999"));
        assertShows("Float must not be more than 1.0, found 2.0", chat("/chimage config client spoilerWhitening 2"));
        // None of the rejected commands may change `chunkSize`.
        assertEquals(chunkSize, ServerConfig.chunkSize);
    }

    @Test
    void operatorBranchesNeedLevelTwoAndClientBranchesNeedAPlayer() {
        GameProfile profile = host.serverPlayer.m_36316_();
        // At level 1 the operator branches are hidden, so the parser reports them as incorrect
        // arguments.
        host.server.m_6846_().setOpLevel(profile, 1);
        try {
            for (String branch : List.of("config server maxFileSizeMB", "server status", "access list", "debug download size 1")) {
                assertShows("Incorrect argument for command", chat("/chimage " + branch));
            }
            // A client branch still works without operator rights.
            assertShows("Current client config: verbose = ", chat("/chimage debug verbose"));
        } finally {
            host.server.m_6846_().setOpLevel(profile, 4);
        }
        // The replies of the server's own command source go to the console, so System.out is
        // captured and restored in `finally`.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            host.onServer(() -> {
                // Sent from the server source with no player attached, so both client-only
                // branches must refuse.
                host.server.m_129892_().performPrefixedCommand(host.server.createCommandSourceStack(), "chimage config client autoDownload");
                host.server.m_129892_().performPrefixedCommand(host.server.createCommandSourceStack(), "chimage configui");
            });
        } finally {
            System.setOut(out);
        }
        assertShows("[Server] Must be executed by a player.", console.toString());
        assertShows("[Server] Must be executed by a player to open the UI.", console.toString());
    }
}
