// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The host's en_us table: the vanilla keys the host itself shows, then each loaded mod's lang file. */
public final class Language {
    private static final Map<String, String> TABLE = new HashMap<>();

    static {
        TABLE.put("screenshot.success", "Saved screenshot as %s");
        TABLE.put("options.chat.scale", "Chat Text Size");
        TABLE.put("options.chat.line_spacing", "Line Spacing");
        TABLE.put("options.generic_value", "%s: %s");
        TABLE.put("options.chat.title", "Chat Settings...");
        TABLE.put("chat.type.text", "<%s> %s");
        TABLE.put("chat.type.admin", "[%s: %s]");
        TABLE.put("multiplayer.player.joined", "%s joined the game");
        // Only this namespace's lang file is read, not every loaded mod's.
        for (String ns : new String[] {"chimage"}) {
            try (InputStream in = Language.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject obj = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                    obj.entrySet().forEach(e -> TABLE.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception ignored) {
            }
        }
    }

    private Language() {
    }

    public static String get(String key) {
        return TABLE.getOrDefault(key, key);
    }
}
