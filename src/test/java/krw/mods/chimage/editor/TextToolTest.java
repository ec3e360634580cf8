/*
 * Checks the text tool on key 6 by rendering text into a box and measuring what lands on the
 * canvas. It covers when text is committed or dropped, how undo stays within an open box, and how
 * font, size, bold, italic, strike, underline, alignment, wrap, smoothing and background change
 * the result. Most tests build one image per setting with write. They compare the images with ink,
 * longestRun, same and mixed, which look only at exact red, exact white or whole-image equality.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.client.editor.HistoryManager;
import krw.mods.chimage.client.editor.TopBarControls.Id;

/** Job 2, the text tool: a box dragged on the canvas, typed into, styled from the top bar and committed. */
class TextToolTest extends EditorDriver {
    /** With fresh settings, writes text in a box from (10, 10) to (190, 90) after setting options, and commits it by clicking outside. */
    private static BufferedImage write(String text, Runnable options) {
        // reset comes first so that options set by an earlier call do not carry over into this
        // image.
        reset();
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_6);
        options.run();
        imgStroke(10, 10, 190, 90);
        type(text);
        // (195, 95) is outside the box, so this click commits the text.
        imgClick(195, 95);
        return HistoryManager.cloneImage(image());
    }

    /** The bounds of the red pixels: minX, minY, maxX, maxY, count. */
    private static int[] ink(BufferedImage img) {
        // The minimums start at the image size and the maximums at -1, so the first red pixel sets
        // all four; with no red the count stays 0 and maxX stays -1.
        int[] b = {img.getWidth(), img.getHeight(), -1, -1, 0};
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != RED) continue;
                b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y), b[4] + 1};
            }
        }
        return b;
    }

    /** The longest run of red pixels in one row. */
    private static int longestRun(BufferedImage img) {
        int best = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            // run restarts at 0 on each row and at every pixel that is not red, while best keeps
            // the longest; for example, red, red, white, red gives 2.
            for (int x = 0, run = 0; x < img.getWidth(); x++) best = Math.max(best, run = img.getRGB(x, y) == RED ? run + 1 : 0);
        }
        return best;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        // Compares all 200x100 pixels, which is the size of every image built here.
        return Arrays.equals(a.getRGB(0, 0, 200, 100, null, 0, 200), b.getRGB(0, 0, 200, 100, null, 0, 200));
    }

    @Test
    void typedTextIsCommittedInsideTheBoxByClickingOutsideChangingToolOrAcceptingButNotCancelling() {
        // The reference red pixel count for "Hello", committed by a click outside the box.
        int[] plain = ink(write("Hello", () -> { }));
        assertTrue(plain[4] > 30);
        assertTrue(plain[0] >= 10 && plain[1] >= 10 && plain[2] <= 190 && plain[3] <= 90);

        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_6);
        imgStroke(10, 10, 190, 90);
        type("Hello");
        slot(0);
        assertEquals(plain[4], count(RED), "picking another tool commits the text");

        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_6);
        imgStroke(10, 10, 190, 90);
        type("Hello");
        accept();
        // After Accept the editor has closed, so the result is read from
        // ImageUploader.pendingImage.
        assertEquals(plain[4], ink(krw.mods.chimage.client.ImageUploader.pendingImage)[4], "accepting the editor commits the text");

        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_6);
        imgStroke(10, 10, 190, 90);
        type("Hello");
        cancel();
        assertEquals(0, ink(krw.mods.chimage.client.ImageUploader.pendingImage)[4], "cancelling drops the text");
    }

    @Test
    void undoStepsBackOnlyThroughTheOpenBoxsOwnEdits() {
        BufferedImage ab = write("ab", () -> { });
        // A second box drawn after "ab" was committed; its Ctrl+Z must not reach the committed
        // text, so the image stays as it was.
        imgStroke(10, 50, 190, 90);
        ctrlKey(GLFW.GLFW_KEY_Z);
        imgClick(195, 95);
        assertTrue(same(ab, image()), "a new box has nothing of the committed one to undo");

        BufferedImage a = write("a", () -> { });
        reset();
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_6);
        imgStroke(10, 10, 190, 90);
        type("ab");
        // Traces "ab", then undo to "a", then "ac", then undo back to "a", which must match a
        // committed "a".
        ctrlKey(GLFW.GLFW_KEY_Z);
        type("c");
        ctrlKey(GLFW.GLFW_KEY_Z);
        imgClick(195, 95);
        assertTrue(same(a, image()), "undo after an undo and a new letter goes back to the undone-to text");
    }

    @Test
    void fontSizeAndStylesComeFromTheTopBar() {
        BufferedImage plain = write("iiii", () -> { });
        // The font box at the bar's left takes typing; Enter keeps the font, and a click on empty bar
        // space closes the list it opened. The size box's arrow opens its list, whose 8th row is 32.
        BufferedImage serif = write("iiii", () -> {
            // (40, 12) is in the font box; twenty backspaces clear the current name before the new
            // one is typed.
            click(40, 12);
            for (int i = 0; i < 20; i++) key(GLFW.GLFW_KEY_BACKSPACE);
            type("DejaVu Serif");
            key(GLFW.GLFW_KEY_ENTER);
            click(332, 12);
        });
        assertFalse(same(plain, serif), "a font typed in the font box is used");
        BufferedImage typed = write("iiii", () -> {
            click(40, 12);
            for (int i = 0; i < 20; i++) key(GLFW.GLFW_KEY_BACKSPACE);
            type("DejaVu Serif");
            click(332, 12);
        });
        assertTrue(same(serif, typed), "also when the box is left without Enter");
        BufferedImage big = write("iiii", () -> {
            // (212, 12) is the size box's arrow; taking the list rows as starting at y 20 and 12
            // high, 20 + 7 * 12 + 6 is the middle of the 8th row.
            click(212, 12);
            click(190, 20 + 7 * 12 + 6);
        });
        // The ink height, maxY - minY, must grow by more than 4 pixels over the default size.
        assertTrue(ink(big)[3] - ink(big)[1] > ink(plain)[3] - ink(plain)[1] + 4, "size 32 from the size list");

        // Bold strokes are thicker, so they leave more red pixels.
        assertTrue(ink(write("iiii", () -> control(Id.TEXT_BOLD)))[4] > ink(plain)[4], "bold");
        BufferedImage italic = write("iiii", () -> control(Id.TEXT_ITALIC));
        assertFalse(same(plain, italic), "italic");
        BufferedImage strike = write("iiii", () -> control(Id.TEXT_STRIKE));
        BufferedImage under = write("iiii", () -> control(Id.TEXT_UNDERLINE));
        int plainRun = longestRun(plain);
        // Four i's give only short runs in each row; a line across them makes a run more than 10
        // pixels longer.
        assertTrue(longestRun(strike) > plainRun + 10 && longestRun(under) > plainRun + 10, "a line across the text");
        // Strike keeps the plain text's lowest red row, while underline lowers it.
        assertTrue(ink(strike)[3] == ink(plain)[3] && ink(under)[3] > ink(plain)[3], "strike through it, underline below it");
    }

    @Test
    void alignmentAndWrapPlaceTheLines() {
        int[] left = ink(write("Hi", () -> { }));
        int[] center = ink(write("Hi", () -> control(Id.TEXT_ALIGN_CENTER)));
        int[] right = ink(write("Hi", () -> control(Id.TEXT_ALIGN_RIGHT)));
        assertTrue(left[0] <= 12, "left");
        // The midpoint of the ink's x range must lie within 3 of 100, the centre of both the box
        // 10..190 and the image.
        assertTrue(Math.abs((center[0] + center[2]) / 2 - 100) <= 3, "centred");
        assertTrue(right[2] > 180, "right");

        String words = "aaa bbb ccc ddd eee fff ggg hhh";
        int[] wrapped = ink(write(words, () -> { }));
        reset();
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_6);
        // Row 50 of the overflow menu turns wrapping off, since write's default wraps.
        overflowMenu(50);
        imgStroke(10, 10, 190, 90);
        type(words);
        key(GLFW.GLFW_KEY_ENTER);
        int[] unwrapped = ink(image());
        assertTrue(wrapped[3] - wrapped[1] > 30, "wrapped onto lines");
        assertTrue(unwrapped[3] - unwrapped[1] < 20 && unwrapped[2] > 180, "one line, cut at the box; Enter commits");
    }

    @Test
    void antialiasingAndBackgroundFromTheOverflowMenu() {
        BufferedImage plain = write("Hello", () -> { });
        BufferedImage smooth = write("Hello", () -> overflowMenu(68));
        assertEquals(0, mixed(plain));
        assertTrue(mixed(smooth) > 10, "smooth edges blend red into white");

        BufferedImage boxed = write("Hello", () -> overflowMenu(82));
        // The background is black here; (12, 85) is inside the box away from the glyphs and (5,
        // 85) is outside it.
        assertEquals(0xFF000000, boxed.getRGB(12, 85), "the box is filled with the background colour");
        assertEquals(WHITE, boxed.getRGB(5, 85));
        assertNotEquals(0, ink(boxed)[4]);
    }

    /** On a narrow screen wrap, smoothing and background sit in the "..." menu; a click on empty bar space closes it. */
    private static void overflowMenu(int rowY) {
        control(Id.TEXT_OVERFLOW);
        // width() - 127 is the x of the menu rows; rows 50, 68 and 82 are wrap, smoothing and
        // background.
        click(width() - 127, rowY);
        click(332, 12);
    }

    /** Pixels that are neither white nor red. */
    private static int mixed(BufferedImage img) {
        int n = 0;
        // Any pixel that is not exactly red or white counts, including black.
        for (int y = 0; y < 100; y++) for (int x = 0; x < 200; x++) if (img.getRGB(x, y) != RED && img.getRGB(x, y) != WHITE) n++;
        return n;
    }
}
