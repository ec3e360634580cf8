/*
 * Receives chat images from the server as start, chunk and end packets, writes their bytes to
 * files in the chimage_storage folder and turns those files into client textures. handleStart
 * either loads the image straight from a file found through a SHA-256 content cache or opens an
 * output stream, handleChunk appends bytes to that stream, and handleEnd closes it, records the
 * file's hash and hands the file to a background decoder thread. If nothing arrived, handleEnd
 * asks the server to send the image again. The decoder streams GIFs as animated textures, or
 * decodes static images, optionally downscales them, builds a blurred spoiler copy and registers
 * both on the client thread. Static maps and sets keyed by image UUID hold the state for
 * rendering, expiry and telemetry, and the remaining methods query textures, control GIF playback,
 * wipe the cache and apply config actions carried by a ClientActionPacket.
 */
package krw.mods.chimage.client;

import com.mojang.blaze3d.platform.NativeImage;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import krw.mods.chimage.ChimageLogger;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.client.texture.AnimatedChimageTexture;
import krw.mods.chimage.client.texture.IChimageTexture;
import krw.mods.chimage.client.texture.StaticChimageTexture;
import krw.mods.chimage.network.ClientActionPacket;
import krw.mods.chimage.network.ImageChunkPacket;
import krw.mods.chimage.network.ImageEndPacket;
import krw.mods.chimage.network.ImageExpiredPacket;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ImageRequestPacket;
import krw.mods.chimage.network.ImageStartPacket;
import krw.mods.chimage.util.ResourceHelper;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * All state is static and keyed by the image UUID carried in the packets, so a single receiver
 * serves the whole client session.
 */
public class ClientImageReceiver {
    
    // --- CLIENT SIDE CACHE ---
    public static final Map<String, File> clientHashCache = new ConcurrentHashMap<>();
    /**
     * Guards the one-time disk scan; clearCache sets it back to false so that the next handleStart
     * scans the folder again.
     */
    private static boolean cacheInitialized = false;

    /**
     * Sets the flag before starting the scan, so repeat calls return at once; entries appear only
     * as the background thread hashes each file, so a lookup made right after the first call may
     * find nothing yet.
     */
    public static void ensureCacheInitialized() {
        if (!cacheInitialized) {
            cacheInitialized = true;
            new Thread(() -> {
                File dir = new File("chimage_storage");
                // With no folder there is nothing to scan; handleStart creates the folder on the
                // first download.
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            try {
                                // Each file is keyed by the hex SHA-256 of its full content, the
                                // same form handleEnd uses, so a packet hash matches any file with
                                // identical bytes; for duplicate contents the file hashed last
                                // wins, and unreadable files are skipped.
                                byte[] data = Files.readAllBytes(f.toPath());
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                byte[] hashBytes = digest.digest(data);
                                StringBuilder sb = new StringBuilder();
                                // %02x writes two lowercase hex digits per byte, so the 32-byte
                                // digest becomes a 64-character key; a byte of -1 prints as "ff".
                                for (byte b : hashBytes) sb.append(String.format("%02x", b));
                                clientHashCache.put(sb.toString(), f);
                            } catch (Exception e) {}
                        }
                    }
                }
            }, "Chimage-Client-Cache-Init").start();
        }
    }
    
    // Map Image IDs to their loaded textures
    // Track receiving state
    private static final Map<UUID, FileOutputStream> receivingStreams = new HashMap<>();
    /**
     * Filled only by tasks queued with execute, so a texture appears here on the client thread
     * once it is registered; hasTexture reads it to tell whether loading has finished.
     */
    private static final Map<UUID, IChimageTexture> receivedTextures = new HashMap<>();
    // The decoder thread removes its entry when it ends, while packets put and remove others.
    private static final Map<UUID, Boolean> isReceiving = new ConcurrentHashMap<>();
    /**
     * Marks images being decoded from a cache hit, where no stream is open, so handleEnd for that
     * ID neither clears isReceiving nor asks for a re-download; the decoder's finally removes the
     * entry.
     */
    private static final Set<UUID> isDecodingCache = ConcurrentHashMap.newKeySet();
    /**
     * Filled from the first chunk's header or by the decoder's own check, and cleared only by
     * clearCache.
     */
    public static final Set<UUID> isGif = ConcurrentHashMap.newKeySet();

    public static final Set<UUID> wasCached = ConcurrentHashMap.newKeySet();
    /**
     * When autoDownload is off, only IDs in this set are downloaded by handleStart or re-requested
     * by handleEnd; this class only reads it.
     */
    public static final Set<UUID> explicitlyRequested = new HashSet<>();

    public static final Set<UUID> unblurredSpoilers = new HashSet<>();
    /**
     * Holds the client clock time of each start packet; isExpired measures an image's age from it.
     */
    public static final Map<UUID, Long> imageBroadcastTimes = new HashMap<>();
    
    // Expired images state
    public static final Set<UUID> expiredImages = new HashSet<>();
    /**
     * True when the server has marked the image expired, or when its age exceeds storeImageFor
     * minutes; with storeImageFor = 10 the limit is 600000 ms, so an image started at time T
     * counts as expired once now − T > 600000.
     */
    public static boolean isExpired(UUID imageId) {
        if (expiredImages.contains(imageId)) return true;
        long broadcastTime = imageBroadcastTimes.getOrDefault(imageId, 0L);
        // A zero time means no start packet was seen, so only an explicit expiry packet can expire
        // such an ID.
        if (broadcastTime == 0L) return false;
        return System.currentTimeMillis() - broadcastTime > (ServerConfig.storeImageFor * 60 * 1000L);
    }
    
    /**
     * Only marks the ID; textures and files already loaded are left as they are.
     */
    public static void handleExpired(ImageExpiredPacket packet) {
        expiredImages.add(packet.imageId);
    }
    
    // Telemetry state
    public static final Map<UUID, Long> downloadStartTimes = new HashMap<>();
    /**
     * Set when the end packet arrives, or at the same moment as the start time for a cache hit, so
     * the download time of a cache hit reads as zero until handleEnd overwrites it.
     */
    public static final Map<UUID, Long> downloadEndTimes = new HashMap<>();
    /**
     * Milliseconds from the decoder thread's start to texture registration, recorded for static
     * images only.
     */
    public static final Map<UUID, Long> renderTimes = new HashMap<>();
    /**
     * Running byte count of a download, or the file length for a cache hit; a value of 0 also
     * tells handleChunk that the next chunk is the first.
     */
    public static final Map<UUID, Integer> imageFileSizes = new HashMap<>();
    public static final Map<UUID, Long> firstSeenTimes = new HashMap<>();
    /**
     * Concurrent because the decoder thread adds to it outside the client thread.
     */
    public static final Set<UUID> wasCompressedOnReceive = ConcurrentHashMap.newKeySet();
    /**
     * Holds {width, height} before downscaling, only for images that compressOnReceive actually
     * shrank.
     */
    public static final Map<UUID, int[]> originalDimensions = new ConcurrentHashMap<>();
    
    /**
     * Has three outcomes: a non-empty cached file is decoded from disk at once; with autoDownload
     * off and no explicit request nothing is opened; otherwise a stream to
     * chimage_storage/<id>.png is opened for the chunks that follow.
     */
    public static void handleStart(ImageStartPacket packet) {
        try {
            ensureCacheInitialized();
            
            // Recorded before any early return, so expiry applies even to images that are never
            // downloaded.
            imageBroadcastTimes.put(packet.imageId, System.currentTimeMillis());
            
            // Dimensions from the start packet let the chat reserve the image's space before any
            // byte arrives; zero or negative sizes skip this, and expandImageSpace is queued onto
            // the client thread.
            if (packet.width > 0 && packet.height > 0) {
                TextureDimensions.put(packet.imageId, packet.width, packet.height);
                Minecraft.m_91087_().execute(() -> {
                    ChatImageRenderer.expandImageSpace(packet.imageId);
                });
            }
            
            if (packet.hash != null) {
                // The image's own file already holding data (in single player, the one the integrated
                // server stored in the same folder) counts as cached, so no download truncates it.
                File cachedFile = clientHashCache.getOrDefault(packet.hash, new File("chimage_storage", packet.imageId + ".png"));
                // File.length returns 0 for a missing file as well as for an empty one, so both
                // cases fall through to the download path.
                if (cachedFile.length() > 0) {
                    ChimageLogger.verboseLog("Client hash cache hit! Instant load for: " + packet.hash);
                    // isReceiving stays true until the decoder's finally clears it, and
                    // isDecodingCache makes handleEnd leave this image alone.
                    isReceiving.put(packet.imageId, true);
                    isDecodingCache.add(packet.imageId);
                    wasCached.add(packet.imageId);
                    imageFileSizes.put(packet.imageId, (int) cachedFile.length());
                    // Start and end are stamped together, so a cache hit shows a zero download
                    // time.
                    downloadStartTimes.put(packet.imageId, System.currentTimeMillis());
                    downloadEndTimes.put(packet.imageId, System.currentTimeMillis());
                    // Saving, copying and remixing look for the image's own file, so a re-post gets one too.
                    File ownFile = new File("chimage_storage", packet.imageId + ".png");
                    // Files.copy fails if the target exists, hence the check; if the copy throws
                    // anyway, the outer catch prints the error and the image is not decoded.
                    if (!ownFile.exists()) Files.copy(cachedFile.toPath(), ownFile.toPath());
                    
                    decodeAndLoadImage(cachedFile, packet.imageId);
                    return;
                }
            }
            
            // Without a stream, handleChunk ignores this image's chunks and handleEnd finds
            // nothing to close.
            if (!ClientConfig.autoDownload && !explicitlyRequested.contains(packet.imageId)) {
                return;
            }
            
            downloadStartTimes.put(packet.imageId, System.currentTimeMillis());
            // Zero marks that no chunk has arrived yet, which turns on the GIF header check in
            // handleChunk.
            imageFileSizes.put(packet.imageId, 0);
            
            Path tempDir = Paths.get("chimage_storage");
            if (!Files.exists(tempDir)) {
                Files.createDirectories(tempDir);
            }
            
            File tempFile = new File(tempDir.toFile(), packet.imageId.toString() + ".png");
            // FileOutputStream truncates any existing file of that name, which is why the
            // non-empty own file is caught as a cache hit above; the stream stays open across
            // chunk packets until handleEnd closes it.
            receivingStreams.put(packet.imageId, new FileOutputStream(tempFile));
            isReceiving.put(packet.imageId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Chunks are appended in the order they arrive; chunks for an ID with no open stream are
     * dropped.
     */
    public static void handleChunk(ImageChunkPacket packet) {
        try {
            FileOutputStream fos = receivingStreams.get(packet.imageId);
            if (fos != null) {
                // The header is checked only on the first chunk, and only if it holds at least six
                // bytes; otherwise the decoder's own check sets isGif later.
                if (imageFileSizes.getOrDefault(packet.imageId, 0) == 0 && packet.data.length >= 6) {
                    // The GIF signature is plain ASCII, so UTF-8 decoding matches it exactly, and
                    // other bytes never form "GIF87a" or "GIF89a".
                    String magicStr = new String(packet.data, 0, 6, StandardCharsets.UTF_8);
                    if (magicStr.startsWith("GIF87a") || magicStr.startsWith("GIF89a")) {
                        isGif.add(packet.imageId);
                    }
                }
                fos.write(packet.data);
                // Keeps a running total; chunks of 32768 and 1000 bytes give 33768.
                imageFileSizes.put(packet.imageId, imageFileSizes.getOrDefault(packet.imageId, 0) + packet.data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void handleEnd(ImageEndPacket packet) {
        try {
            // Stamped even when no stream is open, so for a cache hit this overwrites the time set
            // in handleStart.
            downloadEndTimes.put(packet.imageId, System.currentTimeMillis());
            // Removing the stream means any chunk arriving after the end is ignored.
            FileOutputStream fos = receivingStreams.remove(packet.imageId);
            if (fos != null) {
                fos.close();
                int bytesReceived = imageFileSizes.getOrDefault(packet.imageId, 0);
                
                if (bytesReceived > 0) {
                    Path tempDir = Paths.get("chimage_storage");
                    File tempFile = new File(tempDir.toFile(), packet.imageId.toString() + ".png");
                    
                    try {
                        // Re-reads the complete file to hash it; a failure here only skips the
                        // cache entry, and decoding still goes ahead.
                        byte[] data = Files.readAllBytes(tempFile.toPath());
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] hashBytes = digest.digest(data);
                        StringBuilder sb = new StringBuilder();
                        for (byte b : hashBytes) sb.append(String.format("%02x", b));
                        // Registering under the content hash lets a later start packet with the
                        // same hash load this file instead of downloading it.
                        clientHashCache.put(sb.toString(), tempFile);
                        ChimageLogger.verboseLog("Cached downloaded image to clientHashCache: " + sb.toString());
                    } catch (Exception e) {}
                    
                    decodeAndLoadImage(tempFile, packet.imageId);
                    // Returning here keeps isReceiving set; the decoder's finally clears it once
                    // loading has ended.
                    return; 
                } else {
                    ChimageLogger.verboseLog("Received 0 bytes for " + packet.imageId + ". Discarding empty file.");
                    Path tempDir = Paths.get("chimage_storage");
                    File tempFile = new File(tempDir.toFile(), packet.imageId.toString() + ".png");
                    // Deletes the file only if it is still empty.
                    if (tempFile.length() == 0) tempFile.delete();
                }
            }
            
            // A cache-hit decode is still running, so isReceiving must stay set.
            if (isDecodingCache.contains(packet.imageId)) {
                return;
            }
            
            // Reached when no stream was open or no bytes arrived; if no texture exists and
            // downloads are allowed, the image is requested from the server and isReceiving stays
            // set, otherwise the flag is cleared below.
            if (!hasTexture(packet.imageId) && (ClientConfig.autoDownload || explicitlyRequested.contains(packet.imageId))) {
                ChimageLogger.verboseLog("Client missed chunks or server skipped broadcasting. Requesting download for: " + packet.imageId);
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                new ImageRequestPacket(packet.imageId).encode(buf);
                ImageNetworking.sendToServer(ImageNetworking.IMAGE_REQUEST_C2S, buf);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after an exception, so an image whose handling failed stops showing as
        // receiving.
        isReceiving.remove(packet.imageId);
    }
    
    /**
     * Runs on one thread per image, named after its ID, so file reading and decoding stay off the
     * client thread; only texture registration is queued back with execute.
     */
    private static void decodeAndLoadImage(File tempFile, UUID imageId) {
        new Thread(() -> {
            long renderStartTime = System.currentTimeMillis();
            try {
                try (FileInputStream fis = new FileInputStream(tempFile)) {
                    byte[] magic = new byte[6];
                    // Reads up to six bytes, which are enough to tell the two GIF signatures apart
                    // from anything else.
                    fis.read(magic);
                    String magicStr = new String(magic, StandardCharsets.UTF_8);
                    
                    // GIFs are streamed as animated textures, anything else is decoded as a static image
                    if (magicStr.startsWith("GIF87a") || magicStr.startsWith("GIF89a")) {
                        isGif.add(imageId); 
                        // beginLoadingGif hands back the animated texture through a callback, and
                        // storing it is queued onto the client thread like the static path.
                        TextureHelper.beginLoadingGif(tempFile, imageId, gifTexture -> {
                            Minecraft.m_91087_().execute(() -> {
                                receivedTextures.put(imageId, gifTexture);
                                ChimageLogger.log("Successfully started streaming animated GIF texture for " + imageId);
                                ChatImageRenderer.expandImageSpace(imageId);
                            });
                        });
                    } else {
                        try (FileInputStream decodeStream = new FileInputStream(tempFile)) {
                            // If decoding gives null, nothing is registered, and the finally still
                            // clears the loading flags.
                            NativeImage nativeImage = NativeImage.m_85058_(decodeStream);
                            if (nativeImage != null) {
                                int origWidth = nativeImage.m_84982_();
                                int origHeight = nativeImage.m_85084_();
                                
                                // The product is taken as a long so very large sizes cannot wrap;
                                // for example, a 4000×3000 image has 12,000,000 pixels and is
                                // downscaled whenever the limit is smaller than that.
                                if (ClientConfig.compressOnReceive && (long) origWidth * origHeight > (long) ClientConfig.compressOnReceiveMaxPixels) {
                                    NativeImage downscaled = TextureHelper.downscaleNativeImage(nativeImage, ClientConfig.compressOnReceiveMaxPixels);
                                    // The image is replaced only when a distinct, non-null result
                                    // comes back, and the original is closed only then.
                                    if (downscaled != nativeImage && downscaled != null) {
                                        nativeImage.close();
                                        nativeImage = downscaled;
                                        wasCompressedOnReceive.add(imageId);
                                        originalDimensions.put(imageId, new int[]{origWidth, origHeight});
                                    }
                                }
                                
                                final NativeImage finalNativeImage = nativeImage;
                                // Spoiler settings are read once at decode time, so later config
                                // changes affect only images decoded afterwards.
                                int intensity = ClientConfig.spoilerBlurIntensity;
                                float whitening = ClientConfig.spoilerWhitening;
                                
                                // The blur is computed on this thread; if it returns null or the
                                // same image, the spoiler falls back to the plain texture's
                                // location below.
                                final NativeImage spoilerImage = TextureHelper.createBlurredNativeImage(finalNativeImage, intensity, whitening);
                                
                                Minecraft.m_91087_().execute(() -> {
                                    DynamicTexture dynamicTexture = new DynamicTexture(finalNativeImage);
                                    // The location is built from the UUID, so the same image
                                    // always registers under the same name.
                                    ResourceLocation textureLocation = ResourceHelper.create("chimage", "chat_image_" + imageId.toString());
                                    Minecraft.m_91087_().m_91097_().m_118495_(textureLocation, dynamicTexture);
                                    
                                    ResourceLocation finalSpoilerLocation = textureLocation;
                                    if (spoilerImage != finalNativeImage && spoilerImage != null) {
                                        DynamicTexture spoilerDynamicTexture = new DynamicTexture(spoilerImage);
                                        ResourceLocation spoilerLocation = ResourceHelper.create("chimage", "chat_image_spoiler_" + imageId.toString());
                                        Minecraft.m_91087_().m_91097_().m_118495_(spoilerLocation, spoilerDynamicTexture);
                                        finalSpoilerLocation = spoilerLocation;
                                        ChimageLogger.log("Successfully generated and cached spoiler texture for " + imageId);
                                    } else {
                                        ChimageLogger.log("Failed to generate spoiler texture or disabled, using original for " + imageId);
                                    }
                                    
                                    // Measures from the thread's start, so file decoding, blurring
                                    // and the wait for the client thread all count.
                                    renderTimes.put(imageId, System.currentTimeMillis() - renderStartTime);
                                    receivedTextures.put(imageId, new StaticChimageTexture(textureLocation, finalSpoilerLocation));
                                    // Dimensions after any downscale replace the ones from the
                                    // start packet, so layout uses the texture's real size.
                                    TextureDimensions.put(imageId, finalNativeImage.m_84982_(), finalNativeImage.m_85084_());
                                    ChimageLogger.log("Successfully loaded static PNG texture for " + imageId);
                                    ChatImageRenderer.expandImageSpace(imageId);
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether decoding succeeded, failed or gave null, so an image never stays
                // marked as loading after this thread ends.
                isReceiving.remove(imageId);
                isDecodingCache.remove(imageId);
            }
        }, "Chimage-Texture-Decoder-" + imageId).start();
    }
    
    /**
     * Returns null until a texture is registered; the texture chooses its frame from isHovered.
     */
    public static ResourceLocation getTexture(UUID imageId, boolean isHovered) {
        IChimageTexture tex = receivedTextures.get(imageId);
        return tex != null ? tex.getCurrentFrame(isHovered) : null;
    }

    /**
     * Static textures whose blur failed return the plain image's location here as well.
     */
    public static ResourceLocation getSpoilerTexture(UUID imageId, boolean isHovered) {
        IChimageTexture tex = receivedTextures.get(imageId);
        return tex != null ? tex.getCurrentSpoilerFrame(isHovered) : null;
    }

    public static void togglePlayback(UUID imageId) {
        IChimageTexture tex = receivedTextures.get(imageId);
        if (tex != null) {
            tex.togglePlayback();
        }
    }

    /**
     * Static and unknown images always report false.
     */
    public static boolean isPlaying(UUID imageId, boolean isHovered) {
        IChimageTexture tex = receivedTextures.get(imageId);
        if (tex instanceof AnimatedChimageTexture) {
            return ((AnimatedChimageTexture) tex).isPlaying(isHovered);
        }
        return false;
    }

    /**
     * Returns false for static or unknown images.
     */
    public static boolean isWaitingForNextFrame(UUID imageId) {
        IChimageTexture tex = receivedTextures.get(imageId);
        if (tex instanceof AnimatedChimageTexture) {
            return ((AnimatedChimageTexture) tex).isWaitingForNextFrame();
        }
        return false;
    }

    public static boolean hasHitBufferAtLeastOnce(UUID imageId) {
        IChimageTexture tex = receivedTextures.get(imageId);
        if (tex instanceof AnimatedChimageTexture) {
            return ((AnimatedChimageTexture) tex).hasHitBufferAtLeastOnce();
        }
        return false;
    }

    /**
     * Unknown and static images report 0.
     */
    public static int getStutterCount(UUID imageId) {
        IChimageTexture tex = receivedTextures.get(imageId);
        if (tex instanceof AnimatedChimageTexture) {
            return ((AnimatedChimageTexture) tex).getStutterCount();
        }
        return 0;
    }
    
    public static void pauseGif(UUID imageId) {
        IChimageTexture tex = receivedTextures.get(imageId);
        if (tex instanceof AnimatedChimageTexture) {
            ((AnimatedChimageTexture) tex).setPlaying(false);
        }
    }
    
    /**
     * Stops every animated texture; static textures are skipped.
     */
    public static void pauseAllGifs() {
        for (IChimageTexture tex : receivedTextures.values()) {
            if (tex instanceof AnimatedChimageTexture) {
                ((AnimatedChimageTexture) tex).setPlaying(false);
            }
        }
    }
    
    public static boolean isAnimatedTexture(UUID imageId) {
        IChimageTexture tex = receivedTextures.get(imageId);
        return tex instanceof AnimatedChimageTexture;
    }
    
    public static boolean hasTexture(UUID imageId) {
        return receivedTextures.containsKey(imageId);
    }
    
    /**
     * Boolean.TRUE.equals treats a missing entry as false.
     */
    public static boolean isReceiving(UUID imageId) {
        return Boolean.TRUE.equals(isReceiving.get(imageId));
    }
    
    /**
     * The whole clear is queued onto the client thread, where textures are released; every regular
     * file under chimage_storage, including subfolders, is deleted while the directories remain,
     * and expiry, telemetry and receiving state are left unchanged.
     */
    public static void clearCache() {
        Minecraft.m_91087_().execute(() -> {
            for (IChimageTexture tex : receivedTextures.values()) {
                // Each texture is released before the map is cleared.
                tex.release();
            }
            receivedTextures.clear();
            TextureDimensions.clear();
            wasCompressedOnReceive.clear();
            originalDimensions.clear();
            ChimageLogger.verboseLog("Cleared all cached image textures from OpenGL memory.");
            
            try {
                Path tempDir = Paths.get("chimage_storage");
                if (Files.exists(tempDir)) {
                    try (java.util.stream.Stream<Path> walk = Files.walk(tempDir)) {
                        walk.filter(Files::isRegularFile)
                            .forEach(path -> {
                                try {
                                    // Files that cannot be deleted are skipped silently; with the
                                    // hash cache cleared and the flag reset, they are found again
                                    // only by the next scan.
                                    Files.delete(path);
                                } catch (Exception ex) {}
                            });
                    }
                }
                clientHashCache.clear();
                cacheInitialized = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            isGif.clear();
        });
    }
    
    /**
     * Queued onto the client thread because it opens screens and writes to the player's chat; an
     * unknown action does nothing.
     */
    public static void handleClientAction(ClientActionPacket packet) {
        Minecraft.m_91087_().execute(() -> {
            if (packet.action.equals("open_config_ui")) {
                Minecraft mc = Minecraft.m_91087_();
                mc.m_91152_(ClothConfigScreenBuilder.build(mc.f_91080_));
            } else if (packet.action.equals("get_config")) {
                // The key comes from the first argument; a key not in the chain is reported with
                // the value "unknown".
                String key = packet.args[0];
                String currentValue = "unknown";
                if (key.equals("autoDownload")) currentValue = String.valueOf(ClientConfig.autoDownload);
                else if (key.equals("verbose")) currentValue = String.valueOf(ClientConfig.verbose);
                else if (key.equals("draggablePreview")) currentValue = String.valueOf(ClientConfig.draggablePreview);
                else if (key.equals("negativeEraserPreview")) currentValue = String.valueOf(ClientConfig.negativeEraserPreview);
                else if (key.equals("clearAttachmentOnClose")) currentValue = String.valueOf(ClientConfig.clearAttachmentOnClose);
                else if (key.equals("hideImages")) currentValue = String.valueOf(ClientConfig.hideImages);
                else if (key.equals("renderImagesInline")) currentValue = String.valueOf(ClientConfig.renderImagesInline);
                else if (key.equals("unblurOnHover")) currentValue = String.valueOf(ClientConfig.unblurOnHover);
                else if (key.equals("spoilerUseMosaic")) currentValue = String.valueOf(ClientConfig.spoilerUseMosaic);
                else if (key.equals("autoplayGifs")) currentValue = String.valueOf(ClientConfig.autoplayGifs);
                else if (key.equals("playGifsOnHover")) currentValue = String.valueOf(ClientConfig.playGifsOnHover);
                else if (key.equals("disableTooltipBackground")) currentValue = String.valueOf(ClientConfig.disableTooltipBackground);
                else if (key.equals("fullscreenDrawBackground")) currentValue = String.valueOf(ClientConfig.fullscreenDrawBackground);
                else if (key.equals("viewBoundingBoxes")) currentValue = String.valueOf(ClientConfig.viewBoundingBoxes);
                else if (key.equals("rememberPreviewPosition")) currentValue = String.valueOf(ClientConfig.rememberPreviewPosition);
                else if (key.equals("autoResizeOptimal")) currentValue = String.valueOf(ClientConfig.autoResizeOptimal);
                else if (key.equals("optimalPixelSize")) currentValue = String.valueOf(ClientConfig.optimalPixelSize);
                else if (key.equals("showNonInlineArrow")) currentValue = String.valueOf(ClientConfig.showNonInlineArrow);
                else if (key.equals("alwaysShowPreview")) currentValue = String.valueOf(ClientConfig.alwaysShowPreview);
                else if (key.equals("spoilerBlurIntensity")) currentValue = String.valueOf(ClientConfig.spoilerBlurIntensity);
                else if (key.equals("spoilerWhitening")) currentValue = String.valueOf(ClientConfig.spoilerWhitening);
                else if (key.equals("chatHeadsOffset")) currentValue = String.valueOf(ClientConfig.chatHeadsOffset);
                Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal("Current client config: " + key + " = " + currentValue), false);
            } else if (packet.action.equals("set_config")) {
                String key = packet.args[0];
                String rawValue = packet.args[1];
                try {
                    // Boolean.parseBoolean gives false for anything other than "true" in any case,
                    // so a value like "yes" sets false instead of failing; only the integer and
                    // float keys can throw NumberFormatException.
                    if (key.equals("autoDownload")) ClientConfig.autoDownload = Boolean.parseBoolean(rawValue);
                    else if (key.equals("verbose")) ClientConfig.verbose = Boolean.parseBoolean(rawValue);
                    else if (key.equals("draggablePreview")) ClientConfig.draggablePreview = Boolean.parseBoolean(rawValue);
                    else if (key.equals("negativeEraserPreview")) ClientConfig.negativeEraserPreview = Boolean.parseBoolean(rawValue);
                    else if (key.equals("clearAttachmentOnClose")) ClientConfig.clearAttachmentOnClose = Boolean.parseBoolean(rawValue);
                    else if (key.equals("hideImages")) ClientConfig.hideImages = Boolean.parseBoolean(rawValue);
                    else if (key.equals("renderImagesInline")) ClientConfig.renderImagesInline = Boolean.parseBoolean(rawValue);
                    else if (key.equals("unblurOnHover")) ClientConfig.unblurOnHover = Boolean.parseBoolean(rawValue);
                    else if (key.equals("spoilerUseMosaic")) ClientConfig.spoilerUseMosaic = Boolean.parseBoolean(rawValue);
                    else if (key.equals("autoplayGifs")) ClientConfig.autoplayGifs = Boolean.parseBoolean(rawValue);
                    else if (key.equals("playGifsOnHover")) {
                        // This setting can change only while autoplayGifs is off; returning here
                        // skips the save and the confirmation message.
                        if (ClientConfig.autoplayGifs) {
                            Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal("\u00a7cCannot change playGifsOnHover while Autoplay GIFs is true!"), false);
                            return;
                        }
                        ClientConfig.playGifsOnHover = Boolean.parseBoolean(rawValue);
                    }
                    else if (key.equals("disableTooltipBackground")) ClientConfig.disableTooltipBackground = Boolean.parseBoolean(rawValue);
                    else if (key.equals("fullscreenDrawBackground")) ClientConfig.fullscreenDrawBackground = Boolean.parseBoolean(rawValue);
                    else if (key.equals("viewBoundingBoxes")) ClientConfig.viewBoundingBoxes = Boolean.parseBoolean(rawValue);
                    else if (key.equals("rememberPreviewPosition")) {
                        // This setting can change only while draggablePreview is on; returning
                        // here skips the save and the confirmation message.
                        if (!ClientConfig.draggablePreview) {
                            Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal("\u00a7cCannot change rememberPreviewPosition while Draggable Preview is false!"), false);
                            return;
                        }
                        ClientConfig.rememberPreviewPosition = Boolean.parseBoolean(rawValue);
                    }
                    else if (key.equals("autoResizeOptimal")) ClientConfig.autoResizeOptimal = Boolean.parseBoolean(rawValue);
                    else if (key.equals("optimalPixelSize")) ClientConfig.optimalPixelSize = Integer.parseInt(rawValue);
                    else if (key.equals("showNonInlineArrow")) ClientConfig.showNonInlineArrow = Boolean.parseBoolean(rawValue);
                    else if (key.equals("alwaysShowPreview")) ClientConfig.alwaysShowPreview = Boolean.parseBoolean(rawValue);
                    else if (key.equals("spoilerBlurIntensity")) ClientConfig.spoilerBlurIntensity = Integer.parseInt(rawValue);
                    else if (key.equals("spoilerWhitening")) ClientConfig.spoilerWhitening = Float.parseFloat(rawValue);
                    else if (key.equals("chatHeadsOffset")) ClientConfig.chatHeadsOffset = Integer.parseInt(rawValue);
                    // Saves once the branch above has parsed and set its value.
                    ClientConfig.save();
                    Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal("Updated client config: " + key + " = " + rawValue), false);
                } catch (NumberFormatException e) {
                    // On a parse failure nothing is saved, and the field keeps its earlier value.
                    Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal("Invalid format for value: " + rawValue), false);
                }
            }
        });
    }
}
