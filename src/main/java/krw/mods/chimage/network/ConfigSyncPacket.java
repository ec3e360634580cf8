/*
 * Packs the server's upload limits, access settings, built-in host server settings and image
 * command rules into a buffer for clients. The server builds it, typically from ServerConfig, and
 * calls encode; the client's CONFIG_SYNC_S2C receiver in ImageNetworking decodes it and copies the
 * values into ServerConfig.updateServerConfig and ClientServerState. The decoder tolerates a
 * shorter buffer: each field from clickableVanillaLinks onward is read only if bytes remain,
 * otherwise a fixed default fills it.
 */
package krw.mods.chimage.network;

import net.minecraft.network.FriendlyByteBuf;

// Syncs server-side limits and settings to the client
public class ConfigSyncPacket {
    public final int maxFileSizeMB;
    public final int maxWidth;
    public final int maxHeight;
    public final int chunkSize;
    public final int storeImageFor;
    public final String placeholderUrl;
    public final boolean clickableVanillaLinks;
    /**
     * Holds an AccessConfig.Mode constant name; the client parses it with valueOf and keeps its
     * previous mode if the name matches no constant.
     */
    public final String accessMode;
    /**
     * Comma-separated user names; the client trims each entry and drops empty ones.
     */
    public final String accessUsers;
    public final boolean enableBuiltInHostServer;
    public final int builtInHostServerPort;
    public final int uploadCooldown;
    public final boolean allowCommandsWithImages;
    public final String allowedImageCommands;

    /**
     * Fills the last two fields from the current ServerConfig statics at construction time, so the
     * packet carries whatever those values are when it is built.
     */
    public ConfigSyncPacket(int maxFileSizeMB, int maxWidth, int maxHeight, int chunkSize, int storeImageFor,
                             String placeholderUrl, boolean clickableVanillaLinks, String accessMode, String accessUsers, boolean enableBuiltInHostServer, int builtInHostServerPort, int uploadCooldown) {
        this(maxFileSizeMB, maxWidth, maxHeight, chunkSize, storeImageFor, placeholderUrl, clickableVanillaLinks, accessMode, accessUsers, enableBuiltInHostServer, builtInHostServerPort, uploadCooldown, krw.mods.chimage.ServerConfig.allowCommandsWithImages, krw.mods.chimage.ServerConfig.allowedImageCommands);
    }

    public ConfigSyncPacket(int maxFileSizeMB, int maxWidth, int maxHeight, int chunkSize, int storeImageFor,
                             String placeholderUrl, boolean clickableVanillaLinks, String accessMode, String accessUsers, boolean enableBuiltInHostServer, int builtInHostServerPort, int uploadCooldown, boolean allowCommandsWithImages, String allowedImageCommands) {
        this.maxFileSizeMB = maxFileSizeMB;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.chunkSize = chunkSize;
        this.storeImageFor = storeImageFor;
        this.placeholderUrl = placeholderUrl;
        this.clickableVanillaLinks = clickableVanillaLinks;
        this.accessMode = accessMode;
        this.accessUsers = accessUsers;
        this.enableBuiltInHostServer = enableBuiltInHostServer;
        this.builtInHostServerPort = builtInHostServerPort;
        this.uploadCooldown = uploadCooldown;
        this.allowCommandsWithImages = allowCommandsWithImages;
        this.allowedImageCommands = allowedImageCommands;
    }

    /**
     * Reads in wire order, which differs from the field declaration order: clickableVanillaLinks
     * comes after accessUsers, matching encode.
     */
    public ConfigSyncPacket(FriendlyByteBuf buf) {
        this.maxFileSizeMB = buf.readInt();
        this.maxWidth = buf.readInt();
        this.maxHeight = buf.readInt();
        this.chunkSize = buf.readInt();
        this.storeImageFor = buf.readInt();
        this.placeholderUrl = buf.m_130136_(32767);
        this.accessMode = buf.m_130136_(32767);
        this.accessUsers = buf.m_130136_(32767);
        if (buf.isReadable()) {
            this.clickableVanillaLinks = buf.readBoolean();
        } else {
            this.clickableVanillaLinks = false;
        }
        // Checks readability once, then reads the boolean and the int together; an absent pair
        // becomes false and port 8080.
        if (buf.isReadable()) {
            this.enableBuiltInHostServer = buf.readBoolean();
            this.builtInHostServerPort = buf.readInt();
        } else {
            this.enableBuiltInHostServer = false;
            this.builtInHostServerPort = 8080;
        }
        if (buf.isReadable()) {
            this.uploadCooldown = buf.readInt();
        } else {
            this.uploadCooldown = 3;
        }
        // Absent command rules default to allowing commands with images and to the list
        // "/msg,/tell,/w,/whisper".
        if (buf.isReadable()) {
            this.allowCommandsWithImages = buf.readBoolean();
            this.allowedImageCommands = buf.m_130136_(32767);
        } else {
            this.allowCommandsWithImages = true;
            this.allowedImageCommands = "/msg,/tell,/w,/whisper";
        }
    }

    /**
     * Writes every field, so a packet from this encoder never takes the default branches in the
     * decoder; the order here must stay in step with the decoder.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(maxFileSizeMB);
        buf.writeInt(maxWidth);
        buf.writeInt(maxHeight);
        buf.writeInt(chunkSize);
        buf.writeInt(storeImageFor);
        buf.m_130070_(placeholderUrl);
        buf.m_130070_(accessMode);
        buf.m_130070_(accessUsers);
        buf.writeBoolean(clickableVanillaLinks);
        buf.writeBoolean(enableBuiltInHostServer);
        buf.writeInt(builtInHostServerPort);
        buf.writeInt(uploadCooldown);
        buf.writeBoolean(allowCommandsWithImages);
        buf.m_130070_(allowedImageCommands);
    }
}
