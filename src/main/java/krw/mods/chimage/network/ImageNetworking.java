/*
 * Defines the channel ids for each Chimage packet and wires each registered id to a decoder and a
 * handler through Architectury's NetworkManager. Each receiver decodes its packet at once from the
 * buffer, then queues the real work with context.queue, so the queued task holds only the decoded
 * object. Server-bound handlers route uploads and requests to ServerImageProcessor and apply
 * config changes; client-bound handlers feed ClientImageReceiver, ImageUploader and
 * ClientServerState. The client needs VERSION_SYNC_S2C before CONFIG_SYNC_S2C, since the config
 * handler throws while no server version has been recorded.
 */
package krw.mods.chimage.network;

import dev.architectury.networking.NetworkManager;

import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.ChimageLogger;
import krw.mods.chimage.server.ServerImageProcessor;
import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

// Central network hub managing all Chimage packet types.
// Registers server-side receivers for C2S packets (image uploads, requests)
// and client-side receivers for S2C packets (image display, config sync, actions).
public class ImageNetworking {
    // Client-to-server packets
    public static final ResourceLocation IMAGE_START_C2S = ResourceHelper.create("chimage", "image_start_c2s");
    /**
     * Chunk and end ids complete the upload sequence: one start, then chunks, then one end, all
     * tied together by the imageId inside the packets.
     */
    public static final ResourceLocation IMAGE_CHUNK_C2S = ResourceHelper.create("chimage", "image_chunk_c2s");
    public static final ResourceLocation IMAGE_END_C2S = ResourceHelper.create("chimage", "image_end_c2s");

    /**
     * Server-to-client mirrors of the upload ids; they reuse ImageStartPacket, ImageChunkPacket
     * and ImageEndPacket, so both directions share one wire format.
     */
    public static final ResourceLocation IMAGE_START_S2C = ResourceHelper.create("chimage", "image_start_s2c");
    public static final ResourceLocation IMAGE_CHUNK_S2C = ResourceHelper.create("chimage", "image_chunk_s2c");
    public static final ResourceLocation IMAGE_END_S2C = ResourceHelper.create("chimage", "image_end_s2c");

    public static final ResourceLocation IMAGE_EXPIRED_S2C = ResourceHelper.create("chimage", "image_expired_s2c");
    /**
     * Tells the client to abort its own upload of the given image id via
     * ImageUploader.abortUpload.
     */
    public static final ResourceLocation IMAGE_STOP_UPLOAD_S2C = ResourceHelper.create("chimage", "image_stop_upload_s2c");
    
    // Client to server request
    public static final ResourceLocation IMAGE_REQUEST_C2S = ResourceHelper.create("chimage", "image_request_c2s");
    /**
     * Carries a ConfigSyncPacket; its client handler throws unless a VERSION_SYNC_S2C packet has
     * already set ClientServerState.serverVersion.
     */
    public static final ResourceLocation CONFIG_SYNC_S2C = ResourceHelper.create("chimage", "config_sync_s2c");
    public static final ResourceLocation CLIENT_ACTION_S2C = ResourceHelper.create("chimage", "client_action_s2c");
    /**
     * Carries a ServerConfigUpdatePacket from a client that wants to change server settings;
     * applied only when the sender passes the m_20310_(2) check.
     */
    public static final ResourceLocation SERVER_CONFIG_UPDATE_C2S = ResourceHelper.create("chimage", "server_config_update_c2s");
    public static final ResourceLocation VERSION_SYNC_S2C = ResourceHelper.create("chimage", "version_sync_s2c");

    /**
     * Pass-throughs to NetworkManager; the caller must already have written the packet into buf
     * with the matching encode method.
     */
    public static void sendToServer(ResourceLocation id, FriendlyByteBuf buf) {
        NetworkManager.sendToServer(id, buf);
    }
    
    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        NetworkManager.sendToPlayer(player, id, buf);
    }
    
    public static void sendToPlayers(Iterable<ServerPlayer> players, ResourceLocation id, FriendlyByteBuf buf) {
        NetworkManager.sendToPlayers(players, id, buf);
    }

    // Registers all custom packet types and their handlers. Safe on dedicated servers.
    public static void registerPackets() {
        // Register on server
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, IMAGE_START_C2S, (buf, context) -> {
            ImageStartPacket packet = new ImageStartPacket(buf);
            context.queue(() -> {
                ServerPlayer player = (ServerPlayer) context.getPlayer();
                // Only the start of an upload is gated here; a refused player gets a red chat
                // message and handleStart is not called, while chunk and end packets go directly
                // to ServerImageProcessor.
                if (!AccessConfig.canPlayerUpload(player.m_36316_().getName())) {
                    player.m_5661_(krw.mods.chimage.util.TextHelper.literal("§c[Chimage] You do not have permission to upload images."), false);
                    return;
                }
                ServerImageProcessor.handleStart(packet, player, player.f_8924_);
            });
        });
        
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, IMAGE_CHUNK_C2S, (buf, context) -> {
            ImageChunkPacket packet = new ImageChunkPacket(buf);
            // Matching the chunk to its upload by imageId is left to
            // ServerImageProcessor.handleChunk.
            context.queue(() -> ServerImageProcessor.handleChunk(packet, (ServerPlayer) context.getPlayer()));
        });
        
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, IMAGE_END_C2S, (buf, context) -> {
            ImageEndPacket packet = new ImageEndPacket(buf);
            context.queue(() -> {
                ServerPlayer player = (ServerPlayer) context.getPlayer();
                ServerImageProcessor.handleEnd(packet, player, player.f_8924_);
            });
        });
        
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, IMAGE_REQUEST_C2S, (buf, context) -> {
            ImageRequestPacket packet = new ImageRequestPacket(buf);
            context.queue(() -> {
                ServerPlayer player = (ServerPlayer) context.getPlayer();
                ServerImageProcessor.handleRequest(packet, player);
            });
        });
        
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SERVER_CONFIG_UPDATE_C2S, (buf, context) -> {
            ServerConfigUpdatePacket packet = new ServerConfigUpdatePacket(buf);
            context.queue(() -> {
                ServerPlayer player = (ServerPlayer) context.getPlayer();
                // Every change below, and the broadcast that follows, happens only when
                // player.m_20310_(2) returns true; otherwise the sender just gets a refusal
                // message.
                if (player.m_20310_(2)) {
                    // Applies the non-access settings first; access mode and user list are handled
                    // separately below because they live in AccessConfig.
                    krw.mods.chimage.ServerConfig.updateLocalServerConfig(
                        packet.maxFileSizeMB, packet.maxWidth, packet.maxHeight, 
                        packet.chunkSize, packet.storeImageFor, packet.placeholderUrl,
                        packet.clickableVanillaLinks, packet.enableBuiltInHostServer, packet.builtInHostServerPort, 
                        packet.uploadCooldown, packet.allowCommandsWithImages, packet.allowedImageCommands
                    );
                    
                    // An unknown mode name makes valueOf throw, which is swallowed, so the current
                    // AccessConfig.mode stays as it was while the other settings still apply.
                    try {
                        AccessConfig.mode = AccessConfig.Mode.valueOf(packet.accessMode);
                    } catch (Exception ignored) {}
                    // Replaces the user list wholesale: each comma-separated entry is trimmed and
                    // lowercased and blanks are skipped, so " Alice, ,BOB" yields alice and bob.
                    AccessConfig.users.clear();
                    for (String u : packet.accessUsers.split(",")) {
                        if(!u.trim().isEmpty()) AccessConfig.users.add(u.trim().toLowerCase());
                    }
                    AccessConfig.save();
                    
                    // syncToAll runs only after the settings, mode and user list above are updated
                    // and saved.
                    krw.mods.chimage.ServerConfig.syncToAll(player.f_8924_);
                    player.m_5661_(krw.mods.chimage.util.TextHelper.literal("§a[Chimage] Server configuration updated successfully."), false);
                } else {
                    player.m_5661_(krw.mods.chimage.util.TextHelper.literal("§c[Chimage] You do not have permission to update server config."), false);
                }
            });
        });
        
        // Client-bound handlers; registration fails and is skipped on a dedicated server
        try {
            // The same ImageStartPacket decoder serves both directions, so a change to its wire
            // format affects uploads and downloads alike.
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, IMAGE_START_S2C, (buf, context) -> {
                ImageStartPacket packet = new ImageStartPacket(buf);
                context.queue(() -> krw.mods.chimage.client.ClientImageReceiver.handleStart(packet));
            });
            
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, IMAGE_CHUNK_S2C, (buf, context) -> {
                ImageChunkPacket packet = new ImageChunkPacket(buf);
                context.queue(() -> krw.mods.chimage.client.ClientImageReceiver.handleChunk(packet));
            });
            
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, IMAGE_END_S2C, (buf, context) -> {
                ImageEndPacket packet = new ImageEndPacket(buf);
                context.queue(() -> krw.mods.chimage.client.ClientImageReceiver.handleEnd(packet));
            });
            
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, IMAGE_EXPIRED_S2C, (buf, context) -> {
                ImageExpiredPacket packet = new ImageExpiredPacket(buf);
                context.queue(() -> krw.mods.chimage.client.ClientImageReceiver.handleExpired(packet));
            });
            
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, IMAGE_STOP_UPLOAD_S2C, (buf, context) -> {
                ImageStopUploadPacket packet = new ImageStopUploadPacket(buf);
                // Only the image id is used; the client stops its own upload of that image.
                context.queue(() -> krw.mods.chimage.client.ImageUploader.abortUpload(packet.imageId));
            });
            
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, CONFIG_SYNC_S2C, (buf, context) -> {
                // Runs on the receiving thread before the packet is decoded or queued, so a
                // missing version sync aborts handling of the config packet by exception.
                if (krw.mods.chimage.client.ClientServerState.serverVersion == null) {
                    throw new IllegalStateException("Chimage Version Mismatch! Server: Unknown, Client: " + krw.mods.chimage.Chimage.MOD_VERSION);
                }
                ConfigSyncPacket packet = new ConfigSyncPacket(buf);
                context.queue(() -> {
                    // Values go both to ServerConfig.updateServerConfig and, below, into
                    // ClientServerState fields that the client keeps separately.
                    krw.mods.chimage.ServerConfig.updateServerConfig(
                        packet.maxFileSizeMB, packet.maxWidth, packet.maxHeight, 
                        packet.chunkSize, packet.storeImageFor, packet.placeholderUrl,
                        packet.clickableVanillaLinks, packet.enableBuiltInHostServer, packet.builtInHostServerPort, 
                        packet.uploadCooldown, packet.allowCommandsWithImages, packet.allowedImageCommands
                    );
                    krw.mods.chimage.client.ClientServerState.uploadCooldown = packet.uploadCooldown;
                    krw.mods.chimage.client.ClientServerState.allowCommandsWithImages = packet.allowCommandsWithImages;
                    krw.mods.chimage.client.ClientServerState.allowedImageCommands = packet.allowedImageCommands;
                    // As on the server, an unknown mode name leaves the previous client-side mode
                    // in place.
                    try {
                        krw.mods.chimage.client.ClientServerState.accessMode = AccessConfig.Mode.valueOf(packet.accessMode);
                    } catch (Exception ignored) {}
                    // Unlike the server-side handler, entries here are trimmed but not lowercased,
                    // so " Alice,bob" stores Alice and bob.
                    krw.mods.chimage.client.ClientServerState.accessUsers.clear();
                    for (String u : packet.accessUsers.split(",")) {
                        if(!u.trim().isEmpty()) krw.mods.chimage.client.ClientServerState.accessUsers.add(u.trim());
                    }
                    ChimageLogger.verboseLog("Received server config sync.");
                });
            });
            
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, VERSION_SYNC_S2C, (buf, context) -> {
                VersionSyncPacket packet = new VersionSyncPacket(buf);
                // serverVersion is recorded before the comparison, so even a mismatching version
                // counts as received for the later CONFIG_SYNC_S2C check.
                krw.mods.chimage.client.ClientServerState.serverVersion = packet.version;
                // The check and the throw happen immediately on the receiving thread, not in the
                // queued task; the queued task that follows does nothing.
                if (!packet.version.equals(krw.mods.chimage.Chimage.MOD_VERSION)) {
                    throw new IllegalStateException("Chimage Version Mismatch! Server: " + packet.version + ", Client: " + krw.mods.chimage.Chimage.MOD_VERSION);
                }
                context.queue(() -> {});
            });
            
            // Hands the action and its arguments to ClientImageReceiver.handleClientAction on the
            // queued task.
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, CLIENT_ACTION_S2C, (buf, context) -> {
                ClientActionPacket packet = new ClientActionPacket(buf);
                context.queue(() -> krw.mods.chimage.client.ClientImageReceiver.handleClientAction(packet));
            });
        } catch (Throwable t) {
            // This is expected on a Dedicated Server
            System.out.println("[Chimage] Skipped S2C packet registration (dedicated server environment).");
        }
    }
}
