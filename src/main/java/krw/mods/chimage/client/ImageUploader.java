/*
 * Builds one pending image on the client and streams it to the server in chunks. The attach
 * methods load a picture from a file, the clipboard, a URL or a saved upload, some on background
 * threads. Each result goes through setPendingImage, which caps the size and converts to ARGB, and
 * GIF bytes are also kept as raw data. The static fields are the state shared between those loader
 * threads, the UI that reads hasPendingImage and isCompressing, and sendPendingImage.
 * sendPendingImage hashes and stores the bytes and sends a start packet. A worker thread then
 * sends the chunks and an end packet unless abortUpload interrupts it.
 */
package krw.mods.chimage.client;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import krw.mods.chimage.ChimageLogger;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.network.ImageChunkPacket;
import krw.mods.chimage.network.ImageEndPacket;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ImageStartPacket;

import net.minecraft.network.FriendlyByteBuf;

public class ImageUploader {
    /**
     * Only setPendingImage and clearPending assign this, so when non-null it is TYPE_INT_ARGB and
     * no larger than 1920x1080.
     */
    public static BufferedImage pendingImage = null;
    /**
     * Original GIF bytes, kept so the animation survives. When set, sendPendingImage sends these
     * bytes instead of re-encoding pendingImage as PNG.
     */
    public static byte[] pendingRawData = null;
    /**
     * Stops the attach methods from starting a second load while one runs. It is volatile because
     * background threads clear it in their finally blocks while the client thread reads it.
     */
    public static volatile boolean isCompressing = false;
    public static boolean isSpoiler = false;
    /**
     * True only while openOverChat is inside its screen switch.
     */
    public static boolean isTransitioning = false;

    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;
    private static final int CHUNK_SIZE = 30000;
    /**
     * Maps each in-flight upload id to its chunk-sending thread. An entry leaves when the thread
     * exits or when abortUpload takes it, so finished or aborted ids are absent. The map is
     * concurrent because the worker and abortUpload may remove entries at the same time.
     */
    private static final Map<UUID, Thread> activeUploads = new ConcurrentHashMap<>();
    /**
     * Milliseconds when the last upload thread was launched; it stays 0 until the first send.
     */
    public static long lastUploadTime = 0L;

    // Static block for image loaders
    static {
        // Registers any ImageIO reader plugins on the classpath once, at class load, so every
        // later ImageIO.read here can use them.
        ImageIO.scanForPlugins();
    }

    /**
     * Removing the entry first makes a second call for the same id a no-op. The interrupt makes
     * the worker stop before its next chunk and skip the end packet.
     */
    public static void abortUpload(UUID imageId) {
        Thread t = activeUploads.remove(imageId);
        if (t != null) {
            ChimageLogger.verboseLog("Aborting upload for image " + imageId + " as server already has it cached!");
            t.interrupt();
        }
    }

    /**
     * True only when m_91090_ returns false, f_91074_ is present and the string from m_108629_
     * equals "vanilla" ignoring case. Every other case gives false.
     */
    public static boolean isVanillaServer() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (!mc.m_91090_() && mc.f_91074_ != null) {
            String brand = mc.f_91074_.m_108629_();
            return "vanilla".equalsIgnoreCase(brand);
        }
        return false;
    }

    /**
     * Returns at once if a load is already running. Otherwise it drops the old pending state and
     * reads on a new thread, so disk reads and decoding do not block the caller.
     */
    public static void attachImageFromFile(File file) {
        if (isCompressing) return;
        clearPending();
        isCompressing = true;

        new Thread(() -> {
            try {
                // A name ending in .gif, in any case, keeps the raw bytes. Decoding a preview
                // frame is attempted, but a failure there is swallowed, so the GIF can still be
                // pending through raw data alone.
                if (file.getName().toLowerCase().endsWith(".gif")) {
                    java.nio.file.Path path = file.toPath();
                    pendingRawData = java.nio.file.Files.readAllBytes(path);
                    try {
                        BufferedImage img = ImageIO.read(file);
                        if (img != null) {
                            setPendingImage(img);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Other formats need a successful decode. If ImageIO finds no reader it
                    // returns null, nothing is set and hasPendingImage stays false.
                    BufferedImage img = ImageIO.read(file);
                    if (img != null) {
                        setPendingImage(img);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit path, so a failed read cannot lock out later attach calls.
                isCompressing = false;
            }
        }, "Chimage-Compressor-Thread").start();
    }

    public static void attachImageFromClipboard() {
        if (isCompressing) return;

        Object content = ClipboardHelper.getClipboardContent();

        // A copied file is handed whole to attachImageFromFile, which does its own busy check and
        // clear.
        if (content instanceof File) {
            attachImageFromFile((File) content);
            return;
        }

        clearPending();
        isCompressing = true;

        new Thread(() -> {
            try {
                // Any other content, including null, ends the thread with nothing pending.
                if (content instanceof BufferedImage) {
                    setPendingImage((BufferedImage) content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isCompressing = false;
            }
        }, "Chimage-Compressor-Thread").start();
    }

    /**
     * An HTML response is scraped for an image meta tag and that address is fetched instead. Every
     * other response is treated as image bytes. Any failure becomes a toast.
     */
    public static void attachImageFromUrl(String urlStr) {
        if (isCompressing) return;
        clearPending();
        isCompressing = true;

        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(urlStr);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Discordbot/2.0; +https://discordapp.com)");
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/png,image/jpeg,image/gif;q=0.8,*/*;q=0.1");
                // Connect timeout is 5 s and each read may wait 10 s. A timeout throws and so
                // shows up as the error toast.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                // A null content type skips scraping and goes straight to the image path.
                String contentType = conn.getContentType();
                if (contentType != null && contentType.startsWith("text/html")) {
                    // Try to scrape for og:image or twitter:image
                    try (java.io.InputStream in = conn.getInputStream();
                         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                        String html = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);

                        String mediaUrl = null;
                        String fallbackUrl = null;
                        java.util.regex.Matcher metaMatcher = java.util.regex.Pattern.compile(
                                "<meta\\s+([^>]+)>",
                                java.util.regex.Pattern.CASE_INSENSITIVE
                        ).matcher(html);

                        while (metaMatcher.find()) {
                            String attrs = metaMatcher.group(1);
                            // Only og:image or twitter:image qualify, given by property= or name=
                            // in either quote style. String.matches takes no flags, so this check
                            // is case-sensitive, unlike the meta tag search.
                            if (attrs.matches(".*(?:property|name)=[\"'](?:og|twitter):image[\"'].*")) {
                                java.util.regex.Matcher contentMatcher = java.util.regex.Pattern.compile(
                                        "content=[\"']([^\"']+)[\"']",
                                        java.util.regex.Pattern.CASE_INSENSITIVE
                                ).matcher(attrs);
                                if (contentMatcher.find()) {
                                    String matchedUrl = contentMatcher.group(1);
                                    // The first qualifying URL is kept as the fallback, and
                                    // scanning goes on until a URL ending in .gif wins. Example:
                                    // tags a.png then b.gif give b.gif, while a.png alone gives
                                    // a.png.
                                    if (fallbackUrl == null) {
                                        fallbackUrl = matchedUrl;
                                    }
                                    if (matchedUrl.toLowerCase().endsWith(".gif")) {
                                        mediaUrl = matchedUrl;
                                        break;
                                    }
                                }
                            }
                        }

                        if (mediaUrl == null) {
                            mediaUrl = fallbackUrl;
                        }

                        if (mediaUrl == null) {
                            throw new Exception("Could not find an image on this webpage.");
                        }

                        // Only the &amp; entity is decoded. Query strings in meta content are
                        // often escaped this way.
                        mediaUrl = mediaUrl.replace("&amp;", "&");
                        ChimageLogger.verboseLog("Scraped media URL: " + mediaUrl);

                        // The page connection is closed and replaced by one to the media address
                        // with its own headers and timeouts. The shared read block below then
                        // reads the media body.
                        conn.disconnect();
                        url = new java.net.URL(mediaUrl);
                        conn = (java.net.HttpURLConnection) url.openConnection();
                        // Use generic user agent for media fetching
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                        conn.setRequestProperty("Accept", "image/gif, image/png, image/jpeg");
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(10000);
                    }
                }

                try (java.io.InputStream in = conn.getInputStream();
                     java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    byte[] data = out.toByteArray();

                    // Checks the three-byte GIF signature rather than trusting the content type or
                    // URL, then follows the same rules as the file path.
                    if (data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                        pendingRawData = data;
                        try {
                            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
                            if (img != null) {
                                setPendingImage(img);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
                        if (img == null) {
                            String mediaContentType = conn.getContentType();
                            // Puts the response content type and the first four bytes in hex into
                            // the toast message, or "too short" below four bytes.
                            String headerBytes = data.length >= 4 ? String.format("%02X %02X %02X %02X", data[0], data[1], data[2], data[3]) : "too short";
                            throw new Exception("Unsupported image format: " + mediaContentType + " | Magic bytes: " + headerBytes);
                        }
                        setPendingImage(img);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The toast is handed to execute so the client runs it, not this fetcher thread.
                net.minecraft.client.Minecraft.m_91087_().execute(() -> {
                    krw.mods.chimage.util.ToastHelper.addToast(
                            krw.mods.chimage.util.TextHelper.literal("Chimage URL Error"),
                            krw.mods.chimage.util.TextHelper.literal(e.getMessage() != null ? e.getMessage() : "Unknown Error")
                    );
                });
            } finally {
                isCompressing = false;
            }
        }, "Chimage-URLFetcher-Thread").start();
    }

    /**
     * Runs on the calling thread and ignores isCompressing. Width and height must be positive or
     * the BufferedImage constructor throws.
     */
    public static void createNewBlankImage(int width, int height) {
        clearPending();
        BufferedImage blank = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        setPendingImage(blank);
    }

    public static void setPendingImage(BufferedImage img) {
        // Scales only when a side exceeds the cap, using the smaller ratio so the aspect is kept
        // and both sides fit. Example: 3840x2160 gives 0.5 and 1920x1080; 4000x1000 gives
        // min(0.48, 1.08) = 0.48 and 1920x480. The int casts truncate.
        if (img.getWidth() > MAX_WIDTH || img.getHeight() > MAX_HEIGHT) {
            double scale = Math.min((double) MAX_WIDTH / img.getWidth(), (double) MAX_HEIGHT / img.getHeight());
            int newW = (int) (img.getWidth() * scale);
            int newH = (int) (img.getHeight() * scale);
            java.awt.Image tmp = img.getScaledInstance(newW, newH, java.awt.Image.SCALE_SMOOTH);
            BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g2d = dimg.createGraphics();
            g2d.drawImage(tmp, 0, 0, null);
            g2d.dispose();
            pendingImage = dimg;
        } else {
            // An image within the cap is copied into a new ARGB image unless it is already ARGB,
            // so pendingImage always has one pixel layout.
            if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
                BufferedImage dimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g2d = dimg.createGraphics();
                g2d.drawImage(img, 0, 0, null);
                g2d.dispose();
                pendingImage = dimg;
            } else {
                pendingImage = img;
            }
        }
    }

    /**
     * Also resets isCompressing and the spoiler flag. Preview offsets return to zero unless the
     * config keeps them.
     */
    public static void clearPending() {
        pendingImage = null;
        pendingRawData = null;
        isCompressing = false;
        isSpoiler = false;
        if (!ClientConfig.rememberPreviewPosition) {
            ClientConfig.previewOffsetX = 0;
            ClientConfig.previewOffsetY = 0;
        }
    }

    public static boolean hasPendingImage() {
        // A GIF whose preview frame failed to decode still counts as pending through its raw
        // bytes.
        return pendingImage != null || pendingRawData != null;
    }

    public static boolean isPendingGif() {
        // Checks only the three-byte signature, so raw data from a remixed animated texture counts
        // as well.
        if (pendingRawData == null || pendingRawData.length < 3) return false;
        return pendingRawData[0] == 'G' && pendingRawData[1] == 'I' && pendingRawData[2] == 'F';
    }

    public static UUID sendPendingImage() {
        // Returns null when nothing is pending. Otherwise it returns the new id and clears the
        // pending state even if encoding or sending threw, and the failure is only printed.
        if (pendingImage == null && pendingRawData == null) return null;
        UUID imageId = UUID.randomUUID();

        try {
            byte[] data;
            int width = 0, height = 0;
            // Raw bytes take priority. Their size comes from the decoded frame, else from GIF
            // header bytes 6 to 9 read little-endian, else 128x128. Example: bytes 6 and 7 of 0x40
            // and 0x01 give 0x0140 = 320 wide.
            if (pendingRawData != null) {
                data = pendingRawData;
                if (pendingImage != null) {
                    width = pendingImage.getWidth();
                    height = pendingImage.getHeight();
                } else {
                    if (data.length >= 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                        width = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
                        height = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
                    } else {
                        width = 128;
                        height = 128;
                    }
                }
            } else {
                // Without raw bytes the ARGB image is encoded as PNG. These PNG bytes are what get
                // hashed, stored and sent.
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                ImageIO.write(pendingImage, "png", baos);
                data = baos.toByteArray();
                width = pendingImage.getWidth();
                height = pendingImage.getHeight();
            }

            // Hash for cache hit check
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            // SHA-256 of exactly the bytes that are sent, written as 64 lowercase hex characters.
            // It goes into the start packet.
            byte[] hashBytes = digest.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) sb.append(String.format("%02x", b));
            String hash = sb.toString();
            ChimageLogger.verboseLog("Generated hash for pending upload: " + hash);

            // Saves a copy under chimage_storage named by the id with .png, even for GIF data, and
            // records the hash-to-file entry in the receiver's cache. remixImage later finds
            // images by this path. Errors here are ignored and the upload goes on.
            try {
                ClientImageReceiver.ensureCacheInitialized();
                File storageDir = new File("chimage_storage");
                if (!storageDir.exists()) storageDir.mkdirs();
                File localFile = new File(storageDir, imageId.toString() + ".png");
                java.nio.file.Files.write(localFile.toPath(), data);

                ClientImageReceiver.clientHashCache.put(hash, localFile); // pre-seed cache
            } catch (Exception ignored) {}

            // Always upload; the upload is aborted if the server already has it cached.

            int totalChunks = (int) Math.ceil(data.length / (double) CHUNK_SIZE);

            // The start packet is sent from the calling thread before the worker exists, so size,
            // chunk count, dimensions and hash reach the network ahead of any chunk. totalChunks
            // rounds up: 65,000 bytes gives ceil(2.17) = 3 chunks of 30,000, 30,000 and 5,000.
            // Zero bytes gives no chunks, only start and end.
            FriendlyByteBuf bufStart = new FriendlyByteBuf(Unpooled.buffer());
            new ImageStartPacket(imageId, data.length, totalChunks, width, height, hash).encode(bufStart);
            ImageNetworking.sendToServer(ImageNetworking.IMAGE_START_C2S, bufStart);

            Thread uploadThread = new Thread(() -> {
                try {
                    for (int i = 0; i < totalChunks; i++) {
                        // The interrupt is checked before each chunk, so abortUpload stops at a
                        // chunk boundary.
                        if (Thread.currentThread().isInterrupted()) return;

                        // Chunk i covers bytes from i*30000, and only the last chunk can be
                        // shorter.
                        int start = i * CHUNK_SIZE;
                        int length = Math.min(CHUNK_SIZE, data.length - start);
                        byte[] chunkData = new byte[length];
                        System.arraycopy(data, start, chunkData, 0, length);

                        FriendlyByteBuf bufChunk = new FriendlyByteBuf(Unpooled.buffer());
                        new ImageChunkPacket(imageId, i, chunkData).encode(bufChunk);
                        ImageNetworking.sendToServer(ImageNetworking.IMAGE_CHUNK_C2S, bufChunk);

                        // A 1 ms pause between chunks. An interrupt during the sleep throws
                        // InterruptedException, which is swallowed without printing.
                        Thread.sleep(1);
                    }

                    // Only a loop that ran to the end without interruption sends the end packet.
                    if (!Thread.currentThread().isInterrupted()) {
                        FriendlyByteBuf bufEnd = new FriendlyByteBuf(Unpooled.buffer());
                        new ImageEndPacket(imageId).encode(bufEnd);
                        ImageNetworking.sendToServer(ImageNetworking.IMAGE_END_C2S, bufEnd);
                    }
                } catch (Exception e) {
                    if (!(e instanceof InterruptedException)) {
                        e.printStackTrace();
                    }
                } finally {
                    // The worker removes its own entry however it exits; if abortUpload already
                    // took it, this does nothing.
                    activeUploads.remove(imageId);
                }
            }, "Chimage-Upload-Thread-" + imageId);
            // Registered before start, so the worker's finally cannot remove the entry before it
            // is put.
            activeUploads.put(imageId, uploadThread);
            uploadThread.start();

            lastUploadTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearPending();
        return imageId;
    }

    public static void remixImage(UUID imageId, net.minecraft.client.gui.screens.Screen parentScreen) {
        java.nio.file.Path tempDir = java.nio.file.Paths.get("chimage_storage");
        File tempFile = new File(tempDir.toFile(), imageId.toString() + ".png");

        // The missing-file check comes before the busy check, so this toast can show even while
        // another load runs.
        if (!tempFile.exists()) {
            ChimageLogger.log("Image temp file not found for remixing: " + tempFile.getAbsolutePath());
            ChimageToast.add("Chimage Error", "Image file not found!");
            return;
        }

        if (ImageUploader.isCompressing) return;
        ImageUploader.clearPending();

        try {
            // Raw bytes are kept only when the receiver reports the texture as animated; otherwise
            // the file is used as a still image.
            boolean isGif = ClientImageReceiver.isAnimatedTexture(imageId);
            if (isGif) {
                java.nio.file.Path path = tempFile.toPath();
                ImageUploader.pendingRawData = java.nio.file.Files.readAllBytes(path);
            }

            // If the decode returns null, the editor still opens with only raw data or nothing
            // pending.
            BufferedImage img = ImageIO.read(tempFile);
            if (img != null) {
                ImageUploader.setPendingImage(img);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ChimageToast.add("Chimage Error", "Failed to load image for remixing.");
            return;
        }

        openOverChat(new ImageEditorScreen(parentScreen));
    }

    /**
     * Opens a screen that returns to the chat, flagged so the chat screen's removal is not taken
     * as the chat being closed.
     */
    public static void openOverChat(net.minecraft.client.gui.screens.Screen screen) {
        // Set for the synchronous screen switch and reset in finally, so it is false again even if
        // the switch throws.
        isTransitioning = true;
        try {
            net.minecraft.client.Minecraft.m_91087_().m_91152_(screen);
        } finally {
            isTransitioning = false;
        }
    }
}
