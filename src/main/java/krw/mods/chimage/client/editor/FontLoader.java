/*
 * Registers the editor's bundled TrueType fonts with the local AWT GraphicsEnvironment once, so
 * AWT text drawing can find them by family name, and records each family name that loaded.
 */
package krw.mods.chimage.client.editor;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads custom fonts needed by the editor.
 */
public class FontLoader {

    private static boolean loaded = false;
    public static final List<String> loadedCustomFonts = new ArrayList<>();

    /**
     * Ensure fonts are loaded. Call this before rendering text.
     */
    public static void ensureFontsLoaded() {
        if (loaded) return;
        // The flag is set before loading, so a font that fails is not retried on later calls.
        loaded = true;

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        loadFont(ge, "MinecraftDefault-Regular.ttf");
        loadFont(ge, "MinecraftDefault-Bold.ttf");
        loadFont(ge, "MinecraftDefault-Italic.ttf");
        loadFont(ge, "MinecraftDefault-BoldItalic.ttf");
        loadFont(ge, "seven.ttf");
    }

    private static void loadFont(GraphicsEnvironment ge, String filename) {
        // A missing resource or a failed parse is printed and skipped, so the remaining fonts
        // still load.
        try (InputStream is = FontLoader.class.getResourceAsStream("/assets/chimage/fonts/" + filename)) {
            if (is == null) {
                System.out.println("[Chimage] Font stream is null for " + filename);
                return;
            }
            Font font = Font.createFont(Font.TRUETYPE_FONT, is);
            ge.registerFont(font);
            // Fonts that share a family name are listed only once.
            if (!loadedCustomFonts.contains(font.getFamily())) {
                loadedCustomFonts.add(font.getFamily());
            }
            System.out.println("[Chimage] Loaded font: " + font.getFamily());
        } catch (Exception e) {
            System.out.println("[Chimage] Failed to load font " + filename + ": " + e.getMessage());
        }
    }
}
