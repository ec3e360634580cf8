// Stand-in for the Architectury API (the loader bridge; not served here): only what the mod calls.
package dev.architectury.platform;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The platform as the host runs it: Forge for Minecraft 1.20.1, the game directory is the working
 * directory, and the loaded mods are those whose META-INF/mods.toml is on the class path plus those
 * the host adds.
 */
public final class Platform {
    private static final Map<String, Mod> MODS = new ConcurrentHashMap<>();

    static {
        try {
            // Mods come from a regex scan of each META-INF/mods.toml on the class path; the real
            // Platform asks the loader instead.
            Enumeration<URL> tomls = Platform.class.getClassLoader().getResources("META-INF/mods.toml");
            Pattern id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
            Pattern version = Pattern.compile("version\\s*=\\s*\"([^\"]+)\"");
            Pattern name = Pattern.compile("displayName\\s*=\\s*\"([^\"]+)\"");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    String toml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    for (String section : toml.split("\\[\\[mods\\]\\]")) {
                        Matcher m = id.matcher(section);
                        if (!m.find()) continue;
                        Matcher v = version.matcher(section);
                        Matcher n = name.matcher(section);
                        addMod(m.group(1), v.find() ? v.group(1) : "0", n.find() ? n.group(1) : m.group(1));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the mods' metadata", e);
        }
        addMod("minecraft", getMinecraftVersion(), "Minecraft");
        addMod("forge", "47.2.0", "Forge");
        addMod("architectury", "9.2.14", "Architectury");
    }

    private Platform() {
    }

    /** Adds a mod to the host's list of loaded mods. */
    public static void addMod(String modId, String version, String name) {
        MODS.put(modId, new Mod() {
            public String getModId() {
                return modId;
            }

            public String getVersion() {
                return version;
            }

            public String getName() {
                return name;
            }
        });
    }

    public static void removeMod(String modId) {
        MODS.remove(modId);
    }

    public static Mod getMod(String id) {
        Mod mod = MODS.get(id);
        if (mod == null) throw new NoSuchElementException("No value present: mod " + id);
        return mod;
    }

    public static boolean isModLoaded(String id) {
        return MODS.containsKey(id);
    }

    public static Path getGameFolder() {
        // This stub returns the working directory, while the real Platform returns the loader's
        // game directory.
        return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
    }

    public static Path getConfigFolder() {
        return getGameFolder().resolve("config");
    }

    public static String getMinecraftVersion() {
        return "1.20.1";
    }

    public static boolean isFabric() {
        return false;
    }

    public static boolean isForge() {
        // This stub always reports Forge, while the real Platform answers for the loader that is
        // actually running.
        return true;
    }
}
