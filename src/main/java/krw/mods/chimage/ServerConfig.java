/*
 * Keeps two copies of each server rule. The plainly named fields are the effective values the rest
 * of the mod reads. The local* fields are this machine's own values from chimage-server.json. load
 * sets both copies from the file, and save writes only the local ones. updateServerConfig changes
 * only the effective copy, revertToLocal copies the local values back over it, and
 * updateLocalServerConfig changes both copies and saves. syncToAll encodes the effective values
 * together with AccessConfig's mode and user list into a ConfigSyncPacket and sends it to players.
 */
package krw.mods.chimage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import krw.mods.chimage.network.ConfigSyncPacket;
import krw.mods.chimage.network.ImageNetworking;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;

public class ServerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(Platform.getConfigFolder().toFile(), "chimage-server.json");

    /**
     * Effective values. updateServerConfig can make them differ from the local* copy until
     * revertToLocal or load runs again.
     */
    public static int maxFileSizeMB = 10;
    public static int maxWidth = 1920;
    public static int maxHeight = 1080;
    public static int chunkSize = 30000;
    public static int storeImageFor = 5;
    public static String placeholderUrl = "http://placeholder.chimage.fake/";
    public static boolean clickableVanillaLinks = false;
    public static boolean enableBuiltInHostServer = false;
    public static int builtInHostServerPort = 8080;
    public static int uploadCooldown = 3;
    public static boolean allowCommandsWithImages = true;
    public static String allowedImageCommands = "/msg,/tell,/w,/whisper";

    /**
     * Local values. save persists them and revertToLocal restores them, and updateServerConfig
     * never touches them.
     */
    public static int localMaxFileSizeMB = 10;
    public static int localMaxWidth = 1920;
    public static int localMaxHeight = 1080;
    public static int localChunkSize = 30000;
    public static int localStoreImageFor = 5;
    public static String localPlaceholderUrl = "http://placeholder.chimage.fake/";
    public static boolean localClickableVanillaLinks = false;
    public static boolean localEnableBuiltInHostServer = false;
    public static int localBuiltInHostServerPort = 8080;
    public static int localUploadCooldown = 3;
    public static boolean localAllowCommandsWithImages = true;
    public static String localAllowedImageCommands = "/msg,/tell,/w,/whisper";

    /**
     * With no file, nothing changes and save writes the current local values, creating the file.
     * If reading fails, the exception is printed and both copies keep their previous values.
     */
    public static void load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                ServerConfigData data = GSON.fromJson(reader, ServerConfigData.class);
                if (data != null) {
                    // Each chained assignment sets the effective and local copies to the same file
                    // value, so right after load the two copies agree.
                    localMaxFileSizeMB = maxFileSizeMB = data.maxFileSizeMB;
                    localMaxWidth = maxWidth = data.maxWidth;
                    localMaxHeight = maxHeight = data.maxHeight;
                    localChunkSize = chunkSize = data.chunkSize;
                    localStoreImageFor = storeImageFor = data.storeImageFor;
                    localClickableVanillaLinks = clickableVanillaLinks = data.clickableVanillaLinks;
                    localEnableBuiltInHostServer = enableBuiltInHostServer = data.enableBuiltInHostServer;
                    localBuiltInHostServerPort = builtInHostServerPort = data.builtInHostServerPort;
                    localUploadCooldown = uploadCooldown = data.uploadCooldown;
                    localAllowCommandsWithImages = allowCommandsWithImages = data.allowCommandsWithImages;
                    // A JSON null for either string reaches the field as null, so this check keeps
                    // the previous value instead. The int and boolean fields need no such check
                    // because a JSON null cannot be stored in them.
                    if (data.allowedImageCommands != null) {
                        localAllowedImageCommands = allowedImageCommands = data.allowedImageCommands;
                    }
                    if (data.placeholderUrl != null) {
                        localPlaceholderUrl = placeholderUrl = data.placeholderUrl;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even after a failed read, so the file is rewritten from the local values.
        save();
    }

    /**
     * Writes only the local* copy, so effective values applied through updateServerConfig never
     * reach the file.
     */
    public static void save() {
        try {
            // An IOException from an uncreatable folder or file is caught below and only printed.
            if (!CONFIG_FILE.getParentFile().exists()) CONFIG_FILE.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                ServerConfigData data = new ServerConfigData();
                data.maxFileSizeMB = localMaxFileSizeMB;
                data.maxWidth = localMaxWidth;
                data.maxHeight = localMaxHeight;
                data.chunkSize = localChunkSize;
                data.storeImageFor = localStoreImageFor;
                data.placeholderUrl = localPlaceholderUrl;
                data.clickableVanillaLinks = localClickableVanillaLinks;
                data.enableBuiltInHostServer = localEnableBuiltInHostServer;
                data.builtInHostServerPort = localBuiltInHostServerPort;
                data.uploadCooldown = localUploadCooldown;
                data.allowCommandsWithImages = localAllowCommandsWithImages;
                data.allowedImageCommands = localAllowedImageCommands;
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes every change made through updateServerConfig by copying the local values back field
     * by field.
     */
    public static void revertToLocal() {
        maxFileSizeMB = localMaxFileSizeMB;
        maxWidth = localMaxWidth;
        maxHeight = localMaxHeight;
        chunkSize = localChunkSize;
        storeImageFor = localStoreImageFor;
        placeholderUrl = localPlaceholderUrl;
        clickableVanillaLinks = localClickableVanillaLinks;
        enableBuiltInHostServer = localEnableBuiltInHostServer;
        builtInHostServerPort = localBuiltInHostServerPort;
        uploadCooldown = localUploadCooldown;
        allowCommandsWithImages = localAllowCommandsWithImages;
        allowedImageCommands = localAllowedImageCommands;
    }

    /**
     * Keeps the current effective allowCommandsWithImages and allowedImageCommands by passing them
     * back to the full overload.
     */
    public static void updateServerConfig(int maxFileSizeMB, int maxWidth, int maxHeight, int chunkSize, int storeImageFor, String placeholderUrl, boolean clickableVanillaLinks, boolean enableBuiltInHostServer, int builtInHostServerPort, int uploadCooldown) {
        updateServerConfig(maxFileSizeMB, maxWidth, maxHeight, chunkSize, storeImageFor, placeholderUrl, clickableVanillaLinks, enableBuiltInHostServer, builtInHostServerPort, uploadCooldown, allowCommandsWithImages, allowedImageCommands);
    }

    /**
     * Changes only the effective copy and does not save, so these values last until revertToLocal
     * or the next load.
     */
    public static void updateServerConfig(int maxFileSizeMB, int maxWidth, int maxHeight, int chunkSize, int storeImageFor, String placeholderUrl, boolean clickableVanillaLinks, boolean enableBuiltInHostServer, int builtInHostServerPort, int uploadCooldown, boolean allowCommandsWithImages, String allowedImageCommands) {
        ServerConfig.maxFileSizeMB = maxFileSizeMB;
        ServerConfig.maxWidth = maxWidth;
        ServerConfig.maxHeight = maxHeight;
        ServerConfig.chunkSize = chunkSize;
        ServerConfig.storeImageFor = storeImageFor;
        ServerConfig.clickableVanillaLinks = clickableVanillaLinks;
        ServerConfig.enableBuiltInHostServer = enableBuiltInHostServer;
        ServerConfig.builtInHostServerPort = builtInHostServerPort;
        ServerConfig.uploadCooldown = uploadCooldown;
        ServerConfig.allowCommandsWithImages = allowCommandsWithImages;
        // A null or empty string leaves the current value. For example, an update carrying "" for
        // placeholderUrl keeps the URL already in effect.
        if (placeholderUrl != null && !placeholderUrl.isEmpty()) {
            ServerConfig.placeholderUrl = placeholderUrl;
        }
        if (allowedImageCommands != null && !allowedImageCommands.isEmpty()) {
            ServerConfig.allowedImageCommands = allowedImageCommands;
        }
    }

    /**
     * Passes the local command settings into the full overload, which writes them to both copies.
     * So if the effective allowCommandsWithImages was false while the local value is true, calling
     * this overload turns the effective value back to true.
     */
    public static void updateLocalServerConfig(int maxFileSizeMB, int maxWidth, int maxHeight, int chunkSize, int storeImageFor, String placeholderUrl, boolean clickableVanillaLinks, boolean enableBuiltInHostServer, int builtInHostServerPort, int uploadCooldown) {
        updateLocalServerConfig(maxFileSizeMB, maxWidth, maxHeight, chunkSize, storeImageFor, placeholderUrl, clickableVanillaLinks, enableBuiltInHostServer, builtInHostServerPort, uploadCooldown, localAllowCommandsWithImages, localAllowedImageCommands);
    }

    /**
     * Each field is set in both copies so they stay equal, and the two strings are only replaced
     * when they are non-null and non-empty.
     */
    public static void updateLocalServerConfig(int maxFileSizeMB, int maxWidth, int maxHeight, int chunkSize, int storeImageFor, String placeholderUrl, boolean clickableVanillaLinks, boolean enableBuiltInHostServer, int builtInHostServerPort, int uploadCooldown, boolean allowCommandsWithImages, String allowedImageCommands) {
        ServerConfig.maxFileSizeMB = maxFileSizeMB;
        localMaxFileSizeMB = maxFileSizeMB;
        ServerConfig.maxWidth = maxWidth;
        localMaxWidth = maxWidth;
        ServerConfig.maxHeight = maxHeight;
        localMaxHeight = maxHeight;
        ServerConfig.chunkSize = chunkSize;
        localChunkSize = chunkSize;
        ServerConfig.storeImageFor = storeImageFor;
        localStoreImageFor = storeImageFor;
        ServerConfig.clickableVanillaLinks = clickableVanillaLinks;
        localClickableVanillaLinks = clickableVanillaLinks;
        ServerConfig.enableBuiltInHostServer = enableBuiltInHostServer;
        localEnableBuiltInHostServer = enableBuiltInHostServer;
        ServerConfig.builtInHostServerPort = builtInHostServerPort;
        localBuiltInHostServerPort = builtInHostServerPort;
        ServerConfig.uploadCooldown = uploadCooldown;
        localUploadCooldown = uploadCooldown;
        ServerConfig.allowCommandsWithImages = allowCommandsWithImages;
        localAllowCommandsWithImages = allowCommandsWithImages;
        if (placeholderUrl != null && !placeholderUrl.isEmpty()) {
            ServerConfig.placeholderUrl = placeholderUrl;
            localPlaceholderUrl = placeholderUrl;
        }
        if (allowedImageCommands != null && !allowedImageCommands.isEmpty()) {
            ServerConfig.allowedImageCommands = allowedImageCommands;
            localAllowedImageCommands = allowedImageCommands;
        }
        // Saves only after every assignment, so the file reflects the complete update.
        save();
    }

    /**
     * Returns without sending when the server or server.m_6846_() is null.
     */
    public static void syncToAll(MinecraftServer server) {
        if (server == null || server.m_6846_() == null) return;
        // Uses a fresh unpooled buffer on each call, so packets from separate calls never share
        // state.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Sends the effective values, not the local ones. The user list is joined with commas, so
        // ["a","b"] becomes "a,b" and an empty list becomes "". The mode is sent by its enum name.
        // The argument order must match ConfigSyncPacket's constructor.
        new ConfigSyncPacket(maxFileSizeMB, maxWidth, maxHeight, chunkSize, storeImageFor, placeholderUrl, clickableVanillaLinks, AccessConfig.mode.name(), String.join(",", AccessConfig.users), enableBuiltInHostServer, builtInHostServerPort, uploadCooldown, allowCommandsWithImages, allowedImageCommands).encode(buf);
        ImageNetworking.sendToPlayers(server.m_6846_().m_11314_(), ImageNetworking.CONFIG_SYNC_S2C, buf);
    }

    /**
     * Serialized form. The field names are the JSON keys, and the defaults match the static
     * initializers, so a file missing a key loads the same value a fresh install starts with.
     */
    private static class ServerConfigData {
        int maxFileSizeMB = 10; int maxWidth = 1920; int maxHeight = 1080; int chunkSize = 30000; int storeImageFor = 5; String placeholderUrl = "http://placeholder.chimage.fake/"; boolean clickableVanillaLinks = false; boolean enableBuiltInHostServer = false; int builtInHostServerPort = 8080; int uploadCooldown = 3; boolean allowCommandsWithImages = true; String allowedImageCommands = "/msg,/tell,/w,/whisper"; 
    }
}
