/*
 * Receives chunked image uploads from players, reassembles them into a file under a per-image UUID
 * and tells every online player about the image with a start and an end packet, while the bytes
 * themselves reach clients through handleRequest. An upload runs handleStart, then handleChunk for
 * each piece, then handleEnd, which writes the file and arms an expiry timer. In-progress state
 * lives in incomingImages, keyed by image id. Identical uploads are deduplicated by hash: the new
 * id is aliased to the stored one and the uploader is told to stop. Requests follow aliases and
 * get an expired packet once the file is gone, and two debug paths broadcast arbitrary bytes
 * without storing them.
 */
package krw.mods.chimage.server;

import dev.architectury.event.events.common.PlayerEvent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.Chimage;
import krw.mods.chimage.ChimageLogger;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.network.ConfigSyncPacket;
import krw.mods.chimage.network.ImageChunkPacket;
import krw.mods.chimage.network.ImageEndPacket;
import krw.mods.chimage.network.ImageExpiredPacket;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ImageRequestPacket;
import krw.mods.chimage.network.ImageStartPacket;
import krw.mods.chimage.network.ImageStopUploadPacket;
import krw.mods.chimage.network.VersionSyncPacket;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerImageProcessor {

    private static Component text(String msg) {
        return Component.m_237113_(msg);
    }

    /**
     * Used by both debug broadcasts to post the image tag into chat, always queued through
     * server.execute.
     */
    private static void broadcastSystemMsg(MinecraftServer server, Component msg) {
        server.m_6846_().m_240416_(msg, false);
    }

    /**
     * Reassembly state for one upload: chunks has one slot per announced index, each null until
     * that index arrives, and receivedChunks counts filled slots, so it equals totalChunks exactly
     * when every slot is set.
     */
    private static class ImageBuffer {
        public int totalSize;
        public int totalChunks;
        public int receivedChunks = 0;
        public byte[][] chunks;
        public String hash;
        public UUID uploader;

        public ImageBuffer(int totalSize, int totalChunks, String hash, UUID uploader) {
            this.totalSize = totalSize;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
            this.hash = hash;
            this.uploader = uploader;
        }
    }

    /**
     * In-progress uploads keyed by image id; entries leave on handleEnd or when the uploader
     * quits, and an id present here or in activeTimers cannot be started again.
     */
    private static final Map<UUID, ImageBuffer> incomingImages = new HashMap<>();
    private static final Set<UUID> debugImages = ConcurrentHashMap.newKeySet();
    public static boolean isDebugImage(UUID id) { return debugImages.contains(id); }
    /**
     * Treats an id as valid while it is still uploading, when it belongs to a debug broadcast, or
     * when a .png or .gif exists for it, after mapping a deduplicated upload id to the stored id
     * through aliasMap.
     */
    public static boolean isImageValid(UUID id) { 
        if (incomingImages.containsKey(id) || debugImages.contains(id)) return true;
        UUID realId = aliasMap.getOrDefault(id, id);
        File f = new File(STORAGE_DIR, realId.toString() + ".png");
        File g = new File(STORAGE_DIR, realId.toString() + ".gif");
        return f.exists() || g.exists();
    }
    /**
     * Used for both the start-packet bound check and outgoing chunking; a 65000-byte image goes
     * out as chunks of 30000, 30000 and 5000 bytes.
     */
    private static final int CHUNK_SIZE = 30000;
    /**
     * Relative to the server's working directory and emptied by init on each start.
     */
    private static final File STORAGE_DIR = new File("chimage_storage");
    /**
     * Maps an upload's hash to the id whose file holds those bytes; the entry is removed when that
     * file expires or is found missing.
     */
    private static final Map<String, UUID> serverHashCache = new ConcurrentHashMap<>();
    /**
     * Maps a deduplicated upload id to the stored id, so requests for either resolve to the same
     * file.
     */
    private static final Map<UUID, UUID> aliasMap = new ConcurrentHashMap<>();
    /**
     * Pending expiry task per stored image id; a replacement must cancel the old task first, or
     * the earlier deadline would still delete the file.
     */
    private static final Map<UUID, java.util.TimerTask> activeTimers = new ConcurrentHashMap<>();
    /**
     * Last start time per player in epoch milliseconds; a missing entry reads as 0, so a first
     * upload never waits.
     */
    private static final Map<UUID, Long> playerLastUploadTimes = new ConcurrentHashMap<>();
    // One daemon thread runs every expiry, so stored images never hold the server's JVM open.
    private static final java.util.Timer expiryTimer = new java.util.Timer("Chimage-Expiry", true);

    /**
     * Files left from a previous run have no timer or hash entry in the fresh maps, so the direct
     * entries of the directory are deleted before the join and quit hooks are registered.
     */
    public static void init() {
        if (!STORAGE_DIR.exists()) {
            STORAGE_DIR.mkdirs();
        } else {
            File[] files = STORAGE_DIR.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        PlayerEvent.PLAYER_JOIN.register(player -> {
            handlePlayerJoin(player);
        });
        PlayerEvent.PLAYER_QUIT.register(player -> {
            // Drops every unfinished upload of the leaving player so its partial chunks are not
            // kept; finished images are untouched.
            incomingImages.values().removeIf(buffer -> buffer.uploader.equals(player.m_20148_()));
        });
    }

    /**
     * Sends the mod version first and then the server settings, each in its own fresh buffer, to
     * the joining player only.
     */
    private static void handlePlayerJoin(ServerPlayer player) {
        FriendlyByteBuf versionBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        new VersionSyncPacket(Chimage.MOD_VERSION).encode(versionBuf);
        ImageNetworking.sendToPlayer(player, ImageNetworking.VERSION_SYNC_S2C, versionBuf);

        FriendlyByteBuf buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        // The access user list is flattened into one comma-separated string.
        new ConfigSyncPacket(ServerConfig.maxFileSizeMB, ServerConfig.maxWidth, ServerConfig.maxHeight,
                ServerConfig.chunkSize, ServerConfig.storeImageFor, ServerConfig.placeholderUrl,
                ServerConfig.clickableVanillaLinks,
                AccessConfig.mode.name(), String.join(",", AccessConfig.users),
                ServerConfig.enableBuiltInHostServer, ServerConfig.builtInHostServerPort,
                ServerConfig.uploadCooldown).encode(buf);
        ImageNetworking.sendToPlayer(player, ImageNetworking.CONFIG_SYNC_S2C, buf);
    }

    public static boolean isPlayerOnCooldown(ServerPlayer player) {
        // Returns false at once when player.m_20310_(2) holds, so those players skip the cooldown.
        if (player.m_20310_(2)) return false;
        Long lastUpload = playerLastUploadTimes.getOrDefault(player.m_20148_(), 0L);
        long diff = System.currentTimeMillis() - lastUpload;
        // The cooldown is in seconds: with uploadCooldown 5, a start 4200 ms after the last one is
        // refused and one at 5000 ms is allowed.
        return diff < (ServerConfig.uploadCooldown * 1000L);
    }

    public static void handleStart(ImageStartPacket packet, ServerPlayer player, MinecraftServer server) {
        if (isPlayerOnCooldown(player)) {
            player.m_5661_(TextHelper.literal("§c[Chimage] You are sending images too fast!"), false);
            return;
        }
        // The timestamp is recorded before any validation, so even a start rejected below counts
        // toward the cooldown.
        playerLastUploadTimes.put(player.m_20148_(), System.currentTimeMillis());

        // Long arithmetic keeps a large megabyte limit from overflowing int; 8 MB gives 8388608
        // bytes.
        long maxBytes = ServerConfig.maxFileSizeMB * 1024L * 1024L;
        // Rejects negative sizes, sizes over the limit, chunk counts beyond what CHUNK_SIZE pieces
        // can need (65000 bytes allows at most 65000 / 30000 + 1 = 3), and ids already uploading
        // or already stored; rejection sends nothing back.
        if (packet.totalSize < 0 || packet.totalSize > maxBytes
                || packet.totalChunks < 0 || packet.totalChunks > packet.totalSize / CHUNK_SIZE + 1
                || incomingImages.containsKey(packet.imageId) || activeTimers.containsKey(packet.imageId)) {
            return;
        }

        // A hash already seen points at a stored file, so the upload can be answered without
        // receiving any bytes.
        if (packet.hash != null && serverHashCache.containsKey(packet.hash)) {
            UUID cachedId = serverHashCache.get(packet.hash);
            File pngFile = new File(STORAGE_DIR, cachedId.toString() + ".png");
            File gifFile = new File(STORAGE_DIR, cachedId.toString() + ".gif");
            File existingFile = pngFile.exists() ? pngFile : (gifFile.exists() ? gifFile : null);
            if (existingFile != null) {
                ChimageLogger.verboseLog("Server hash cache hit for upload: " + packet.hash + " -> " + cachedId);
                // The uploader is told to stop sending, and the new id is aliased to the cached
                // one so handleRequest and isImageValid find the existing file.
                FriendlyByteBuf stopBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                new ImageStopUploadPacket(packet.imageId).encode(stopBuf);
                ImageNetworking.sendToPlayer(player, ImageNetworking.IMAGE_STOP_UPLOAD_S2C, stopBuf);
                aliasMap.put(packet.imageId, cachedId);

                // Reset expiration timer
                java.util.TimerTask oldTimer = activeTimers.remove(cachedId);
                if (oldTimer != null) oldTimer.cancel();
                
                // The replacement task deletes the same file and hash entry and is keyed by
                // cachedId, the same key the original task used, so only one deadline stays live.
                java.util.TimerTask newTimer = new java.util.TimerTask() {
                    @Override
                    public void run() {
                        if (existingFile.exists()) existingFile.delete();
                        serverHashCache.remove(packet.hash);
                        activeTimers.remove(cachedId);
                    }
                };
                // storeImageFor is in minutes: 10 gives 600000 ms from now, so each duplicate
                // upload extends the stored image's life.
                expiryTimer.schedule(newTimer, ServerConfig.storeImageFor * 60 * 1000L);
                activeTimers.put(cachedId, newTimer);

                // Start and end go to everyone back to back under the uploader's new id, with no
                // chunks between them.
                FriendlyByteBuf bufStart = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                new ImageStartPacket(packet.imageId, packet.totalSize, packet.totalChunks, packet.width, packet.height, packet.hash).encode(bufStart);
                ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(), ImageNetworking.IMAGE_START_S2C, bufStart);
                
                FriendlyByteBuf bufEnd = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                new ImageEndPacket(packet.imageId).encode(bufEnd);
                ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(), ImageNetworking.IMAGE_END_S2C, bufEnd);
                return;
            } else {
                // A cache entry whose file is gone is dropped, and the upload proceeds as a normal
                // one.
                serverHashCache.remove(packet.hash);
            }
        }

        // From here the upload is tracked under its own id until handleEnd; only the start, not
        // the bytes, is relayed to other players.
        incomingImages.put(packet.imageId, new ImageBuffer(packet.totalSize, packet.totalChunks, packet.hash, player.m_20148_()));

        // Tell all clients a new image is coming
        FriendlyByteBuf bufStart = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        new ImageStartPacket(packet.imageId, packet.totalSize, packet.totalChunks, packet.width, packet.height, packet.hash).encode(bufStart);
        ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(),
                ImageNetworking.IMAGE_START_S2C, bufStart);
    }

    public static void handleChunk(ImageChunkPacket packet, ServerPlayer player) {
        ImageBuffer buffer = incomingImages.get(packet.imageId);
        // Chunks are accepted only from the player who started the upload, for an index inside the
        // announced range whose slot is still empty; duplicates and out-of-range indices are
        // dropped, which keeps receivedChunks equal to the number of filled slots.
        if (buffer != null && buffer.uploader.equals(player.m_20148_())) {
            if (packet.chunkIndex >= 0 && packet.chunkIndex < buffer.totalChunks
                    && buffer.chunks[packet.chunkIndex] == null && packet.data != null) {
                buffer.chunks[packet.chunkIndex] = packet.data;
                buffer.receivedChunks++;
            }
        }
    }

    public static void handleEnd(ImageEndPacket packet, ServerPlayer player, MinecraftServer server) {
        ImageBuffer buffer = incomingImages.get(packet.imageId);
        // Only the player who started an upload may end it.
        if (buffer != null && !buffer.uploader.equals(player.m_20148_())) return;
        // An upload whose chunk count falls short is discarded without a file or end packet; the
        // removal below runs either way.
        if (buffer != null && buffer.receivedChunks == buffer.totalChunks) {
            processAndBroadcast(packet.imageId, buffer, server);
        }
        incomingImages.remove(packet.imageId);
    }

    private static void processAndBroadcast(UUID imageId, ImageBuffer buffer, MinecraftServer server) {
        try {
            byte[] rawBytes = new byte[buffer.totalSize];
            int offset = 0;
            // Chunks are copied in index order at a running offset, so pieces of 30000, 30000 and
            // 5000 bytes land at offsets 0, 30000 and 60000.
            for (int i = 0; i < buffer.totalChunks; i++) {
                byte[] chunk = buffer.chunks[i];
                System.arraycopy(chunk, 0, rawBytes, offset, chunk.length);
                offset += chunk.length;
            }

            // Check magic bytes to determine extension
            boolean isGif = false;
            // The first six bytes decide the extension: a GIF87a or GIF89a signature gives .gif,
            // and anything else, including data shorter than six bytes, is saved as .png.
            if (rawBytes.length >= 6) {
                String magicStr = new String(rawBytes, 0, 6, java.nio.charset.StandardCharsets.UTF_8);
                if (magicStr.startsWith("GIF87a") || magicStr.startsWith("GIF89a")) {
                    isGif = true;
                }
            }
            String ext = isGif ? ".gif" : ".png";

            // Save to local temporary storage directory
            File outFile = new File(STORAGE_DIR, imageId.toString() + ext);
            // In single player the sender's client already wrote these bytes under this name and may
            // be decoding them; writing them again would truncate the file under it.
            if (!java.util.Arrays.equals(rawBytes, outFile.exists() ? java.nio.file.Files.readAllBytes(outFile.toPath()) : null)) {
                // Arrays.equals against null is false, so a missing file is always written.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile)) {
                    fos.write(rawBytes);
                }
            }

            // Recording the hash lets later identical uploads reuse this file through the cache
            // branch in handleStart.
            if (buffer.hash != null) {
                serverHashCache.put(buffer.hash, imageId);
            }

            // Create self-destruct timer
            java.util.TimerTask task = new java.util.TimerTask() {
                @Override
                public void run() {
                    // On expiry the file, its hash entry and its timer entry are removed; aliases
                    // pointing here stay, so requests through them get an expired packet once the
                    // file is gone.
                    if (outFile.exists()) outFile.delete();
                    if (buffer.hash != null) serverHashCache.remove(buffer.hash);
                    activeTimers.remove(imageId);
                }
            };
            expiryTimer.schedule(task, ServerConfig.storeImageFor * 60 * 1000L);
            activeTimers.put(imageId, task);

            // Only the end is broadcast here; the matching start was already sent by handleStart.
            FriendlyByteBuf bufEnd = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new ImageEndPacket(imageId).encode(bufEnd);
            ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(),
                    ImageNetworking.IMAGE_END_S2C, bufEnd);

        } catch (Exception e) {
            // A read or write failure is only printed: no end packet goes out, and handleEnd still
            // removes the buffer.
            e.printStackTrace();
        }
    }

    /**
     * Sends the bytes to every online player as chunks followed by an end packet, with no start
     * packet.
     */
    private static void broadcastImage(UUID imageId, byte[] data, MinecraftServer server) {
        // The chunk count rounds up: 60001 bytes give 3 chunks, the last holding a single byte.
        int totalChunks = (int) Math.ceil(data.length / (double) CHUNK_SIZE);

        for (int i = 0; i < totalChunks; i++) {
            int start = i * CHUNK_SIZE;
            int length = Math.min(CHUNK_SIZE, data.length - start);
            byte[] chunkData = new byte[length];
            System.arraycopy(data, start, chunkData, 0, length);

            FriendlyByteBuf bufChunk = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new ImageChunkPacket(imageId, i, chunkData).encode(bufChunk);
            ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(), ImageNetworking.IMAGE_CHUNK_S2C, bufChunk);
        }
        FriendlyByteBuf bufEnd = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        new ImageEndPacket(imageId).encode(bufEnd);
        ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(), ImageNetworking.IMAGE_END_S2C, bufEnd);
    }

    public static void handleRequest(ImageRequestPacket packet, ServerPlayer player) {
        try {
            UUID imageId = packet.imageId;
            // The alias is resolved only to find the file; every packet keeps the requested id so
            // the reply matches what the client asked for.
            UUID realId = aliasMap.getOrDefault(imageId, imageId);
            File pngFile = new File(STORAGE_DIR, realId.toString() + ".png");
            File gifFile = new File(STORAGE_DIR, realId.toString() + ".gif");
            // A .png is preferred when both extensions exist.
            File inFile = pngFile.exists() ? pngFile : (gifFile.exists() ? gifFile : null);
            
            if (inFile != null) {
                byte[] rawBytes = java.nio.file.Files.readAllBytes(inFile.toPath());

                // Chunk the bytes and stream them back as raw packets
                int totalChunks = (int) Math.ceil(rawBytes.length / (double) CHUNK_SIZE);

                FriendlyByteBuf bufStart = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                // Replies go to the requesting player only, with width and height 0 and an empty
                // hash; an empty file gives 0 chunks, so only start and end are sent.
                new ImageStartPacket(imageId, rawBytes.length, totalChunks, 0, 0, "").encode(bufStart);
                ImageNetworking.sendToPlayer(player, ImageNetworking.IMAGE_START_S2C, bufStart);

                for (int i = 0; i < totalChunks; i++) {
                    int start = i * CHUNK_SIZE;
                    int length = Math.min(CHUNK_SIZE, rawBytes.length - start);
                    byte[] chunkData = new byte[length];
                    System.arraycopy(rawBytes, start, chunkData, 0, length);

                    FriendlyByteBuf bufChunk = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                    new ImageChunkPacket(imageId, i, chunkData).encode(bufChunk);
                    ImageNetworking.sendToPlayer(player, ImageNetworking.IMAGE_CHUNK_S2C, bufChunk);
                }

                FriendlyByteBuf bufEnd = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                new ImageEndPacket(imageId).encode(bufEnd);
                ImageNetworking.sendToPlayer(player, ImageNetworking.IMAGE_END_S2C, bufEnd);
            } else {
                // With no file under either extension, the client gets an expired packet instead
                // of data.
                FriendlyByteBuf bufExpired = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                new ImageExpiredPacket(imageId).encode(bufExpired);
                ImageNetworking.sendToPlayer(player, ImageNetworking.IMAGE_EXPIRED_S2C, bufExpired);
            }
        } catch (Exception e) {
            e.printStackTrace();
            player.m_5661_(text("§c[Chimage] Failed to send image."), false);
        }
    }

    /**
     * Sends bytes to the players online when the thread starts and spreads the chunks over about
     * timeSeconds; the id goes into debugImages, so isImageValid accepts it although no file is
     * written.
     */
    public static void debugSlowBroadcastImage(byte[] rawBytes, MinecraftServer server,
            int timeSeconds) {
        UUID imageId = UUID.randomUUID();
        debugImages.add(imageId);

        int imgWidth = 100;
        int imgHeight = 100;

        // Runs on its own thread because it sleeps between chunks, while the chat message is
        // handed back to the server thread through execute.
        new Thread(() -> {
            List<ServerPlayer> players = server.m_6846_().m_11314_();

            // Uses at least 10 chunks, otherwise 10 per second: timeSeconds 5 gives 50 chunks and
            // a delay of 5000 / 50 = 100 ms each.
            int chunks = Math.max(10, timeSeconds * 10);
            // Rounding up can leave fewer chunks than planned: 25 bytes over 10 chunks gives 3
            // bytes each and only ceil(25 / 3) = 9 chunks.
            int bytesPerChunk = (int) Math.ceil((double) rawBytes.length / chunks);
            // The start announces as many chunks as the loop below sends.
            int totalChunks = (int) Math.ceil(rawBytes.length / (double) bytesPerChunk);
            FriendlyByteBuf startBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new ImageStartPacket(imageId, rawBytes.length, totalChunks, imgWidth, imgHeight, "").encode(startBuf);
            for (ServerPlayer p : players)
                ImageNetworking.sendToPlayer(p, ImageNetworking.IMAGE_START_S2C, startBuf);

            server.execute(() -> {
                Component msg = text("[Chimage:" + imageId.toString() + "]");
                broadcastSystemMsg(server, msg);
            });

            long delayPerChunk = (timeSeconds * 1000L) / chunks;

            int offset = 0;
            int chunkIndex = 0;
            while (offset < rawBytes.length) {
                int size = Math.min(bytesPerChunk, rawBytes.length - offset);
                byte[] chunkData = new byte[size];
                System.arraycopy(rawBytes, offset, chunkData, 0, size);

                FriendlyByteBuf chunkBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                new ImageChunkPacket(imageId, chunkIndex, chunkData).encode(chunkBuf);
                for (ServerPlayer p : players)
                    ImageNetworking.sendToPlayer(p, ImageNetworking.IMAGE_CHUNK_S2C, chunkBuf);

                offset += size;
                chunkIndex++;
                // An interrupt stops sending chunks early, but the end packet below is still sent.
                try {
                    Thread.sleep(delayPerChunk);
                } catch (InterruptedException e) {
                    break;
                }
            }

            FriendlyByteBuf endBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new ImageEndPacket(imageId).encode(endBuf);
            for (ServerPlayer p : players)
                ImageNetworking.sendToPlayer(p, ImageNetworking.IMAGE_END_S2C, endBuf);
        }).start();

    }

    /**
     * Does the same broadcast without delays on the calling thread, cutting the bytes into
     * CHUNK_SIZE pieces, and registers the id in debugImages.
     */
    public static void debugSizeBroadcastImage(byte[] rawBytes, MinecraftServer server,
            int sizeMB) {
        UUID imageId = UUID.randomUUID();
        debugImages.add(imageId);

        int imgWidth = 100;
        int imgHeight = 100;

        // The player list is read once, so players who join mid-broadcast receive none of these
        // packets.
        List<ServerPlayer> players = server.m_6846_().m_11314_();

        int totalChunks = (int) Math.ceil(rawBytes.length / (double) CHUNK_SIZE);
        FriendlyByteBuf startBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        new ImageStartPacket(imageId, rawBytes.length, totalChunks, imgWidth, imgHeight, "").encode(startBuf);
        for (ServerPlayer p : players)
            ImageNetworking.sendToPlayer(p, ImageNetworking.IMAGE_START_S2C, startBuf);

        // The chat line carrying the id is queued on the server thread, while the packets are sent
        // right away.
        server.execute(() -> {
            Component msg = text("[Chimage:" + imageId.toString() + "]");
            broadcastSystemMsg(server, msg);
        });

        for (int i = 0; i < totalChunks; i++) {
            int start = i * CHUNK_SIZE;
            int length = Math.min(CHUNK_SIZE, rawBytes.length - start);
            byte[] chunkData = new byte[length];
            System.arraycopy(rawBytes, start, chunkData, 0, length);

            FriendlyByteBuf bufChunk = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            new ImageChunkPacket(imageId, i, chunkData).encode(bufChunk);
            for (ServerPlayer p : players)
                ImageNetworking.sendToPlayer(p, ImageNetworking.IMAGE_CHUNK_S2C, bufChunk);
        }

        FriendlyByteBuf endBuf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        new ImageEndPacket(imageId).encode(endBuf);
        for (ServerPlayer p : players)
            ImageNetworking.sendToPlayer(p, ImageNetworking.IMAGE_END_S2C, endBuf);
    }

}
