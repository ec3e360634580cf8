/*
 * Converts between y coordinates in the chat area and chat line indices, with a line height of 9
 * times (spacing + 1) read from the client options. The two index methods guess a line from a y
 * coordinate by integer division. They return that line only when its recomputed y equals the
 * input exactly, and -1 otherwise. The other methods turn line counts into heights and offsets.
 */
package krw.mods.chimage.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public class ChatMathHelper {
    public static int getLineHeight() {
        return (int) (9.0 * (Minecraft.m_91087_().f_91066_.m_232101_().m_231551_() + 1.0));
    }

    /**
     * For example, with imgHeight 40 and lh 9, ceil gives 5 lines; when inline, the result is 4
     * without text and 5 with text, never below 0.
     */
    public static int getFakeLinesNeeded(int imgHeight, boolean hasText, boolean isInline) {
        int lh = getLineHeight();
        int linesNeeded = (int) Math.ceil((double) imgHeight / (double) lh);

        if (isInline) {
            linesNeeded -= 1;
            if (hasText) linesNeeded += 1;
        }
        return Math.max(0, linesNeeded);
    }

    public static int getFillLineIndex(int y, int linesPerPage, double chatScale) {
        Minecraft mc = Minecraft.m_91087_();
        int guiHeight = mc.m_91268_().m_85446_();
        int chatBottom = Mth.m_14107_((float) (guiHeight - 40) / chatScale);
        int lh = getLineHeight();
        // The zero check guards the division, since the cast can truncate lh to 0.
        int expectedLine = (lh == 0) ? 0 : (chatBottom - y) / lh;

        // Accepts indices up to 20 past the page, and only y values that sit exactly on a line
        // boundary.
        if (expectedLine >= 0 && expectedLine < linesPerPage + 20) {
            if (chatBottom - (expectedLine * lh) == y) {
                return expectedLine;
            }
        }
        return -1;
    }

    public static int getDrawShadowLineIndex(float y, int linesPerPage, double chatScale) {
        Minecraft mc = Minecraft.m_91087_();
        int guiHeight = mc.m_91268_().m_85446_();
        int chatBottom = Mth.m_14107_((float) (guiHeight - 40) / chatScale);
        double spacing = mc.f_91066_.m_232101_().m_231551_();
        int lh = (int) (9.0 * (spacing + 1.0));
        // At spacing 0, offset is -8 and lh is 9, so shadow y values sit 8 above the fill
        // boundaries.
        int offset = (int) Math.round(-8.0 * (spacing + 1.0) + 4.0 * spacing);
        int expectedLine = (lh == 0) ? 0 : (int) (chatBottom + offset - y) / lh;

        if (expectedLine >= 0 && expectedLine < linesPerPage + 20) {
            if (chatBottom - (expectedLine * lh) + offset == (int) y) {
                return expectedLine;
            }
        }
        return -1;
    }

    public static float getLocalTopY(int actualVisibleLines, int lastOffset) {
        return -actualVisibleLines * getLineHeight() - lastOffset - 8;
    }

    public static int getMaxScissorH(int linesPerPage, double factor, double scale) {
        return (int) (linesPerPage * getLineHeight() * factor * scale);
    }

    public static float getTextY(int lines, int offset) {
        return (float) (-lines * getLineHeight()) - offset - 8.0F;
    }
}
