// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** A run of styled code points, as one wrapped chat line holds it. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: feeds every code point to the sink; false when the sink stopped. */
    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence of(FormattedText text) {
        List<Style> styles = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
        flatten(text, styles, points);
        return fromLists(styles, points);
    }

    /** Each code point of the text, with its effective style, in order. */
    static void flatten(FormattedText text, List<Style> styles, List<Integer> points) {
        text.m_7451_((style, s) -> {
            s.codePoints().forEach(cp -> {
                styles.add(style);
                points.add(cp);
            });
            return Optional.empty();
        }, Style.f_131099_);
    }

    static FormattedCharSequence fromLists(List<Style> styles, List<Integer> points) {
        return sink -> {
            for (int i = 0; i < points.size(); i++) {
                // The index counts code points, unlike the game, which passes each character's
                // UTF-16 position.
                if (!sink.accept(i, styles.get(i), points.get(i))) return false;
            }
            return true;
        };
    }

    /** The plain text of a sequence. */
    static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.m_13731_((i, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}
