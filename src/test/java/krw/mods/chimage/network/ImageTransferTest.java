package krw.mods.chimage.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import chimagehost.ChimageHost;
import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.TestHost;
import krw.mods.chimage.client.ClientImageReceiver;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.TextureDimensions;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Images between the local client, a remote player and the integrated server, through the mod's receivers. */
class ImageTransferTest {
    /**
     * Shared across tests, so the noise differs on every run.
     */
    static final Random RANDOM = new Random();
    static final ChimageHost host = TestHost.get();
    /** Another player on the integrated server (an operator, so without cooldown), whose packets arrive on its own connection. */
    ServerPlayer remote;

    /**
     * The operator level is set before the player is placed, so the remote player is never held by
     * the cooldown.
     */
    @BeforeEach
    void join() {
        remote = new ServerPlayer(host.server, new GameProfile(UUID.randomUUID(), "Remote"));
        host.server.m_6846_().setOpLevel(remote.m_36316_(), 4);
        host.onServer(() -> host.server.m_6846_().placeNewPlayer(remote));
    }

    /**
     * Restores everything tests here change: the remote player, the local operator level, access,
     * and the synced store time and cooldown.
     */
    @AfterEach
    void leave() {
        host.onServer(() -> host.server.m_6846_().remove(remote));
        host.server.m_6846_().setOpLevel(host.serverPlayer.m_36316_(), 4);
        AccessConfig.mode = AccessConfig.Mode.EVERYONE;
        AccessConfig.users.clear();
        ServerConfig.storeImageFor = ServerConfig.localStoreImageFor;
        ServerConfig.uploadCooldown = ServerConfig.localUploadCooldown;
        ClientConfig.autoDownload = true;
    }

    /**
     * Polls up to 400 times at 25 ms, about 10 seconds, then fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    static File stored(UUID id, String ext) {
        return new File("chimage_storage", id + ext);
    }

    /**
     * A missing or half-written file reads as empty, so await keeps polling instead of throwing.
     */
    static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static BufferedImage noise(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Setting the top byte keeps every pixel opaque, so alpha never alters the compared
        // colours.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, RANDOM.nextInt() | 0xFF000000);
        return img;
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A two-frame GIF of random palette indices, so it does not compress below a few chunks. */
    static byte[] gif(int size) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int f = 0; f < 2; f++) {
                BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED);
                // Fills the palette indices directly with random bytes, which keeps the frames
                // from compressing.
                RANDOM.nextBytes(((java.awt.image.DataBufferByte) frame.getRaster().getDataBuffer()).getData());
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /** The local player sends an image (BufferedImage or raw bytes) as the chat screen does on Enter. */
    static UUID upload(Object image) {
        return host.onClient(() -> {
            // Raw bytes are sent as they are; a BufferedImage goes through setPendingImage.
            if (image instanceof byte[] raw) ImageUploader.pendingRawData = raw;
            else ImageUploader.setPendingImage((BufferedImage) image);
            return ImageUploader.sendPendingImage();
        });
    }

    static void send(ServerPlayer from, ResourceLocation channel, Consumer<FriendlyByteBuf> packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        packet.accept(buf);
        NetworkManager.receiveFromPlayer(from, channel, buf);
    }

    /** What another player's client sends for an image: start with the hash, 30000-byte chunks, end. */
    UUID remoteUpload(byte[] data, Runnable afterStart) throws Exception {
        UUID id = UUID.randomUUID();
        // Rounds up: 60001 bytes give 3 chunks, exactly 60000 give 2.
        int chunks = (data.length + 29999) / 30000;
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        send(remote, ImageNetworking.IMAGE_START_C2S, b -> new ImageStartPacket(id, data.length, chunks, 0, 0, hash).encode(b));
        // Runs between the start and the first chunk, so a test can act while the upload is under
        // way.
        afterStart.run();
        for (int i = 0; i < chunks; i++) {
            byte[] chunk = Arrays.copyOfRange(data, i * 30000, Math.min(data.length, (i + 1) * 30000));
            int index = i;
            send(remote, ImageNetworking.IMAGE_CHUNK_C2S, b -> new ImageChunkPacket(id, index, chunk).encode(b));
        }
        send(remote, ImageNetworking.IMAGE_END_C2S, b -> new ImageEndPacket(id).encode(b));
        return id;
    }

    /** The upload thread of an image, or an unstarted one when it has already ended. */
    static Thread uploadThread(UUID id) {
        String name = "Chimage-Upload-Thread-" + id;
        // An unstarted Thread is not alive, so join on it returns at once and callers need no null
        // check.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).findFirst().orElse(new Thread());
    }

    /** The player asks for an image, as a click on it does when it is not downloaded by itself. */
    void request(UUID id) {
        host.onClient(() -> {
            ClientImageReceiver.explicitlyRequested.add(id);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ImageRequestPacket(id).encode(buf);
            ImageNetworking.sendToServer(ImageNetworking.IMAGE_REQUEST_C2S, buf);
        });
        host.drain();
    }

    /** Uploads as the local player; true when the server took it, false when it answered with a refusal. */
    static boolean accepted(String refusal) throws Exception {
        host.newChatLines();
        UUID id = upload(noise(4, 4));
        host.drain();
        // Only chat lines since the call at the top are searched, so older refusals do not count.
        if (String.join("\n", host.newChatLines()).contains(refusal)) return false;
        await(() -> ClientImageReceiver.hasTexture(id));
        return true;
    }

    @Test
    void uploadIsStoredByTheServerAndComesBackToTheSender() throws Exception {
        byte[] data = gif(200);
        // More than 60000 bytes, so the upload needs at least three 30000-byte chunks.
        assertTrue(data.length > 60000);
        UUID id = upload(data);
        // The sender keeps its copy as <id>.png; the server stores the GIF it reassembled as <id>.gif.
        assertArrayEquals(data, read(stored(id, ".png")));
        await(() -> Arrays.equals(data, read(stored(id, ".gif"))));
        await(() -> ClientImageReceiver.isAnimatedTexture(id));
        assertArrayEquals(new int[] {200, 200}, TextureDimensions.get(id));
        // Waiting to expire it holds no thread that would keep the server's JVM from ending.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !t.isDaemon() && t.getName().startsWith("Timer-")));
    }

    @Test
    void anotherPlayersImageIsDownloadedDecodedAndBlurredForSpoilers() throws Exception {
        BufferedImage image = noise(150, 120);
        byte[] data = png(image);
        // The start reaches this client while the upload is still going on...
        UUID id = remoteUpload(data, host::drain);
        await(() -> ClientImageReceiver.hasTexture(id));
        assertArrayEquals(data, read(stored(id, ".png")));
        assertFalse(ClientImageReceiver.isAnimatedTexture(id));
        assertArrayEquals(new int[] {150, 120}, TextureDimensions.get(id));
        NativeImage shown = pixels(ClientImageReceiver.getTexture(id, false));
        NativeImage spoiler = pixels(ClientImageReceiver.getSpoilerTexture(id, false));
        // Only alpha and green are compared. They sit in the same bits in getRGB's ARGB and in the
        // texture's pixel int, where red and blue trade places.
        assertEquals(image.getRGB(7, 9) & 0xFF00FF00, shown.m_84985_(7, 9) & 0xFF00FF00);
        // The spoiler texture is blurred, so the same pixel differs from the shown one.
        assertNotEquals(shown.m_84985_(7, 9), spoiler.m_84985_(7, 9));

        // ...or only after the server stored a small one, while this client was busy.
        CountDownLatch busy = holdClient();
        UUID late = remoteUpload(png(noise(5, 5)), () -> { });
        // Only the server runs here; the client thread stays held until the upload is stored, so
        // it sees the start late.
        host.server.executor.flush();
        busy.countDown();
        await(() -> ClientImageReceiver.hasTexture(late));
    }

    /** Keeps the client's thread busy until the latch is counted down. */
    static CountDownLatch holdClient() {
        CountDownLatch busy = new CountDownLatch(1);
        host.client.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return busy;
    }

    NativeImage pixels(ResourceLocation texture) {
        return ((DynamicTexture) host.client.m_91097_().registered(texture)).m_117991_();
    }

    @Test
    void storedImageIsDeletedAfterStoreImageForAndRequestsAreAnsweredExpired() throws Exception {
        // Only the player's requests ask for it, so no download runs into the deletion.
        ClientConfig.autoDownload = false;
        // A store time of 0 deletes the file right after the upload is stored.
        ServerConfig.storeImageFor = 0;
        UUID id = remoteUpload(png(noise(8, 8)), () -> { });
        host.drain();
        await(() -> !stored(id, ".png").exists());
        request(id);
        UUID unknown = UUID.randomUUID();
        request(unknown);
        ServerConfig.storeImageFor = ServerConfig.localStoreImageFor;
        // Both a deleted image and one the server never had are answered as expired.
        assertTrue(ClientImageReceiver.isExpired(id));
        assertTrue(ClientImageReceiver.isExpired(unknown));
    }

    @Test
    void anImageTheServerHoldsIsNotStoredTwiceAndItsUploadStops() throws Exception {
        // 300 chunks: a whole upload takes at least 300 ms, as the upload thread sleeps after each chunk.
        byte[] data = Arrays.copyOf(png(noise(8, 8)), 9_000_000);
        // The first upload runs to its end (up to 10 seconds), so the server holds these bytes
        // before the second one.
        uploadThread(upload(data)).join(10000);
        host.drain();
        Thread second = uploadThread(upload(data));
        long started = System.nanoTime();
        second.join(10000);
        // Under 200 ms is below the 300 ms a whole upload needs, so the second upload was cut
        // short.
        assertTrue((System.nanoTime() - started) / 1_000_000 < 200, "the second upload was not stopped");

        // The server stores nothing for the copy; the client makes the copy's own file once it sees it.
        ClientConfig.autoDownload = false;
        // The held client lets the server handle the whole copy before the client sees its start.
        CountDownLatch busy = holdClient();
        UUID copy = remoteUpload(data, () -> { });
        host.server.executor.flush();
        assertFalse(stored(copy, ".png").exists());
        busy.countDown();
        host.drain();
        await(() -> ClientImageReceiver.hasTexture(copy));
        // Asking for the copy makes the client write it under the copy's own id with the same
        // bytes.
        request(copy);
        await(() -> Arrays.equals(data, read(stored(copy, ".png"))));
    }

    @Test
    void accessModesDecideWhoMayUpload() throws Exception {
        String refusal = "§c[Chimage] You do not have permission to upload images.";
        // Each row holds the mode, the one listed name, and whether the local player's upload is
        // accepted; the local player matches "tester".
        Object[][] cases = {
            {AccessConfig.Mode.NOONE, "", false},
            {AccessConfig.Mode.WHITELIST, "someone", false},
            {AccessConfig.Mode.WHITELIST, "tester", true},
            {AccessConfig.Mode.BLACKLIST, "tester", false},
            {AccessConfig.Mode.BLACKLIST, "someone", true},
            {AccessConfig.Mode.EVERYONE, "", true},
        };
        for (Object[] c : cases) {
            AccessConfig.mode = (AccessConfig.Mode) c[0];
            AccessConfig.users.clear();
            // For NOONE and EVERYONE the listed empty name has no effect on the outcome.
            AccessConfig.users.add((String) c[1]);
            assertEquals(c[2], accepted(refusal), c[0] + " " + c[1]);
        }
    }

    @Test
    void cooldownHoldsBackPlayersButNotOperators() throws Exception {
        String refusal = "§c[Chimage] You are sending images too fast!";
        // An operator passes at once. At level 0 a second upload within the cooldown is refused, a
        // cooldown of 0 lets it through, and an operator is not held even at 60.
        assertTrue(accepted(refusal));
        host.server.m_6846_().setOpLevel(host.serverPlayer.m_36316_(), 0);
        assertFalse(accepted(refusal));
        ServerConfig.uploadCooldown = 0;
        assertTrue(accepted(refusal));
        ServerConfig.uploadCooldown = 60;
        host.server.m_6846_().setOpLevel(host.serverPlayer.m_36316_(), 4);
        assertTrue(accepted(refusal));
    }
}
