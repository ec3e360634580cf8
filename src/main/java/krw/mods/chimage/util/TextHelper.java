package krw.mods.chimage.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Plain text components; "§" colour codes in the text are kept as they are.
 */
public class TextHelper {
    public static MutableComponent literal(String text) {
        // The text goes in unchanged, so callers escape nothing.
        return Component.m_237113_(text);
    }
}
