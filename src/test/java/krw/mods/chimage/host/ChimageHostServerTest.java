/*
 * Checks the built-in image host over real HTTP on the loopback address. The first test enables it
 * through ServerConfig on a free port and fires the SERVER_STARTED listeners on the server thread.
 * It then fetches the viewer page, the raw image bytes, a static page and a 404, fires
 * SERVER_STOPPED and expects connections to fail. The second test runs the host alone through
 * main, which reads a server.json in the working directory. After every test the two settings are
 * reset and stopServer is called.
 */
package krw.mods.chimage.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import chimagehost.ChimageHost;
import dev.architectury.event.events.common.LifecycleEvent;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.TestHost;

/** The built-in image host, called on 127.0.0.1 at a port nothing else uses. */
class ChimageHostServerTest {
    /**
     * These bytes are only compared byte for byte with what the host returns, so they need not
     * decode as an image.
     */
    final byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * This runs after every test, including the one that starts the host through main, so the next
     * test begins from the disabled default on port 8080.
     */
    @AfterEach
    void stop() {
        ServerConfig.enableBuiltInHostServer = false;
        ServerConfig.builtInHostServerPort = 8080;
        ChimageHostServer.stopServer();
    }

    /**
     * Port 0 lets the system pick a free port on the loopback address. The socket closes on
     * return, so the host can bind that port.
     */
    static int unusedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> get(int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(UTF_8));
    }

    /**
     * This is kept apart from get because the image bytes, such as 0x89, are not valid UTF-8 and
     * would not survive decoding to a string.
     */
    static byte[] bytes(int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Test
    void startsWithTheServerServesImagesAndItsPagesAndStopsWithIt() throws Exception {
        ChimageHost host = TestHost.get();
        // The server owner puts the shipped site folder into the game directory.
        Files.createDirectories(Path.of("ImageHost"));
        for (String page : new String[] {"viewer.html", "404.html"}) {
            // REPLACE_EXISTING lets the copy succeed when an earlier run left the pages in place.
            Files.copy(Path.of("..", "ImageHost", page), Path.of("ImageHost", page), StandardCopyOption.REPLACE_EXISTING);
        }
        String viewer = Files.readString(Path.of("ImageHost", "viewer.html"));
        UUID id = UUID.randomUUID();
        Files.write(Path.of("chimage_storage", id + ".png"), image);
        int port = unusedPort();
        // Both settings are set before the listeners fire, so the host starts enabled on this
        // port.
        ServerConfig.enableBuiltInHostServer = true;
        ServerConfig.builtInHostServerPort = port;
        host.onServer(() -> LifecycleEvent.SERVER_STARTED.listeners().forEach(l -> l.stateChanged(host.server)));

        // The expected body is the viewer page with its placeholders filled. {IMAGE_ID} becomes
        // the id, and {IMAGE_RAW_URL} becomes "/<id>.png".
        assertEquals(viewer.replace("{IMAGE_ID}", id.toString()).replace("{IMAGE_RAW_URL}", "/" + id + ".png"), get(port, "/" + id).body());
        assertArrayEquals(image, bytes(port, "/" + id + "?raw=true"));
        assertArrayEquals(image, bytes(port, "/" + id + ".png"));
        assertEquals("image/png", get(port, "/" + id + ".png").headers().firstValue("Content-Type").orElse(""));
        assertEquals(viewer, get(port, "/viewer.html").body());
        HttpResponse<String> missing = get(port, "/" + UUID.randomUUID());
        assertEquals(404, missing.statusCode());
        assertEquals(Files.readString(Path.of("ImageHost", "404.html")), missing.body());

        host.onServer(() -> LifecycleEvent.SERVER_STOPPED.listeners().forEach(l -> l.stateChanged(host.server)));
        // Once the host has stopped, nothing listens on the port, so the client's connect fails
        // with an IOException.
        assertThrows(IOException.class, () -> get(port, "/" + id + ".png"));
    }

    @Test
    void mainRunsTheHostAloneFromServerJson() throws Exception {
        int port = unusedPort();
        UUID id = UUID.randomUUID();
        Files.createDirectories(Path.of("hosted"));
        Files.write(Path.of("hosted", id + ".png"), image);
        Files.writeString(Path.of("server.json"), "{\"port\": " + port + ", \"directory\": \"hosted\"}");
        // The request below relies on main returning while the host keeps serving. The port and
        // the "hosted" directory come from the server.json written just above.
        ChimageHostServer.main(new String[0]);
        assertArrayEquals(image, bytes(port, "/" + id + ".png"));
    }
}
