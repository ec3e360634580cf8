// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class ComponentRenderUtils {
    private ComponentRenderUtils() {
    }

    /** wrapComponents: splits styled text into lines no wider than width, at spaces where it can. */
    public static List<FormattedCharSequence> m_94005_(FormattedText text, int width, Font font) {
        List<Style> styles = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
        FormattedCharSequence.flatten(text, styles, points);

        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= points.size()) {
            int lineWidth = 0;
            int end = start;
            int lastSpace = -1;
            while (end < points.size() && points.get(end) != '\n') {
                int w = font.charWidth(points.get(end), styles.get(end));
                if (lineWidth + w > width && end > start) break;
                if (points.get(end) == ' ') lastSpace = end;
                lineWidth += w;
                end++;
            }
            int next;
            if (end < points.size() && points.get(end) == '\n') {
                next = end + 1;
            } else if (end < points.size() && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            // Continuation lines are added here without the one-space indent that Minecraft puts
            // before each wrapped line after the first.
            lines.add(FormattedCharSequence.fromLists(new ArrayList<>(styles.subList(start, end)), new ArrayList<>(points.subList(start, end))));
            if (next >= points.size() && !(next == points.size() && end < points.size())) break;
            start = next;
        }
        return lines;
    }
}
