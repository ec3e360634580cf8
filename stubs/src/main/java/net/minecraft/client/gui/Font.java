// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Text metrics: six pixels a character (bold one more), formatting codes take none. */
public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;

    public int charWidth(int codePoint, Style style) {
        return codePoint == '\n' ? 0 : (style != null && style.isBold() ? 7 : 6);
    }

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            w += charWidth(c, null);
        }
        return w;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        int[] w = {0};
        text.m_7451_((style, s) -> {
            s.codePoints().forEach(cp -> w[0] += charWidth(cp, style));
            return Optional.empty();
        }, Style.f_131099_);
        return w[0];
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence seq) {
        int[] w = {0};
        seq.m_13731_((i, style, cp) -> {
            w[0] += charWidth(cp, style);
            return true;
        });
        return w[0];
    }
}
