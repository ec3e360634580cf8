package krw.mods.chimage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Who may upload images to this server, saved as JSON beside the client and server configs. User
 * names are kept in lower case, as the commands store them.
 */
public class AccessConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(Platform.getConfigFolder().toFile(), "chimage-access.json");

    public enum Mode { EVERYONE, WHITELIST, BLACKLIST, NOONE }

    public static Mode mode = Mode.EVERYONE;
    public static Set<String> users = new LinkedHashSet<>();

    /**
     * Reads the file into the statics, then always saves, so a missing file gets created.
     */
    public static void load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                AccessConfigData data = GSON.fromJson(reader, AccessConfigData.class);
                if (data != null) {
                    if (data.mode != null) mode = data.mode;
                    // The settings change only when the file parses to something; a file holding
                    // just null keeps the current mode and users.
                    users.clear();
                    // Lower-casing on read lets a hand-edited file with mixed case still match the
                    // lower-cased lookups.
                    if (data.users != null) for (String user : data.users) users.add(user.toLowerCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs even after a parse failure, so a broken file is overwritten with the values in
        // memory.
        save();
    }

    public static void save() {
        try {
            if (!CONFIG_FILE.getParentFile().exists()) CONFIG_FILE.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                AccessConfigData data = new AccessConfigData();
                data.mode = mode;
                // A copy, so the data written is separate from the live set.
                data.users = new LinkedHashSet<>(users);
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server-side rule, the same as ClientServerState.canPlayerUpload.
     */
    public static boolean canPlayerUpload(String name) {
        if (mode == Mode.NOONE) return false;
        if (mode == Mode.EVERYONE) return true;
        String lowerName = name.toLowerCase();
        if (mode == Mode.WHITELIST) return users.contains(lowerName);
        if (mode == Mode.BLACKLIST) return !users.contains(lowerName);
        // Reached only if Mode gains another value; such a mode allows uploads.
        return true;
    }

    /**
     * The JSON layout of the access file.
     */
    private static class AccessConfigData {
        Mode mode = Mode.EVERYONE;
        Set<String> users = new LinkedHashSet<>();
    }
}
