/*
 * Uses each painting tool on a white 200x100 canvas and checks the exact pixels it changes. The
 * tools covered are pen and eraser, line and arrow, shapes, the bucket with and without diagonals
 * and inside a selection, spray, and the colour picker with its quick key. Tools are chosen by
 * number key or hotbar slot and adjusted with top-bar controls, presets and held modifiers; the
 * default colour is red. The dots helper measures spray output around a point.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.XInput;
import krw.mods.chimage.client.ChimageKeybinds;
import krw.mods.chimage.client.editor.TopBarControls.Id;

/** Job 2: the painting tools, used with the mouse and keys, change the image's pixels. */
class PaintingToolsTest extends EditorDriver {
    @Test
    void penPaintsAndTheEraserTakesItBackSoftOrHard() {
        open(canvas(200, 100, WHITE));
        imgStroke(20, 20, 80, 20);
        assertEquals(RED, px(50, 21));
        assertEquals(WHITE, px(50, 23));

        // The offhand slot holds the eraser; without modifiers it restores the opened image's
        // pixels instead of clearing them.
        offhand();
        imgStroke(30, 20, 40, 20);
        assertEquals(WHITE, px(35, 20), "soft erase goes back to the image as opened");
        assertEquals(RED, px(50, 20));
        // px >>> 24 takes the alpha byte, so 0 means fully transparent.
        shift(() -> imgStroke(50, 20, 55, 20));
        assertEquals(0, px(52, 20) >>> 24, "Shift erases to transparent");
        // The Hard Erase box makes clearing the default without Shift; the red left at x 70 shows
        // the earlier erasing touched only its own stretch.
        control(Id.ERASER_HARD);
        imgClick(150, 60);
        assertEquals(0, px(150, 60) >>> 24, "so does the Hard Erase box");
        assertEquals(RED, px(70, 20));
    }

    @Test
    void penAndEraserStrokesGoingPastTheLeftEdgeStayJoined() {
        open(canvas(200, 100, WHITE));
        // Image x -2.0 lands on column -1, just left of the canvas
        imgStroke(5, 90, -2, 50, 40, 50);
        assertEquals(RED, px(4, 50), "the pen's stroke back in from the edge is one line");
        // A red line along y 20 for the eraser to take back in the same way.
        imgStroke(0, 20, 100, 20);
        offhand();
        imgStroke(5, 60, -2, 20, 40, 20);
        assertEquals(WHITE, px(4, 20), "the eraser's stroke back in from the edge is one line");
    }

    @Test
    void lineSnapsWithShiftAndTheArrowTipFills() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_5);
        // From (20, 50) to (100, 54) is about 2.9 degrees off horizontal, so Shift snaps it flat
        // and the end stays on y 50.
        shift(() -> imgStroke(20, 50, 100, 54));
        assertEquals(RED, px(99, 50));
        assertEquals(WHITE, px(99, 54));

        // A second press of 5 moves on to the arrow, as its tip shows.
        key(GLFW.GLFW_KEY_5);
        preset(0);
        imgStroke(20, 30, 120, 30);
        assertEquals(RED, px(110, 25), "a branch of the tip");
        assertEquals(WHITE, px(112, 28), "an open tip leaves its inside");
        // ARROW_SOLID fills the tip, so a point inside it turns red.
        control(Id.ARROW_SOLID);
        imgStroke(20, 80, 120, 80);
        assertEquals(RED, px(112, 78), "a solid tip is filled");
    }

    @Test
    void shapesFillKeepTheirRatioAndTheTriangleCanBeRight() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_4);
        // The 40x20 drag with Ctrl becomes a 40x40 square from (20, 20) to (60, 60); Shift fills
        // it, so (40, 50) is red and (70, 30) lies past its right side.
        shift(() -> ctrl(() -> imgStroke(20, 20, 60, 40)));
        assertEquals(RED, px(40, 50), "Shift fills, Ctrl makes the square as tall as wide");
        assertEquals(WHITE, px(70, 30));

        // Another press of 4 gives the circle, drawn as an outline.
        key(GLFW.GLFW_KEY_4);
        imgStroke(100, 10, 160, 70);
        assertEquals(RED, px(100, 40), "circle outline");
        assertEquals(WHITE, px(130, 40), "left open");

        // A third press gives the triangle; TRIANGLE_RIGHT and SHAPE_FILL are then toggled on.
        key(GLFW.GLFW_KEY_4);
        control(Id.TRIANGLE_RIGHT);
        control(Id.SHAPE_FILL);
        imgStroke(20, 70, 60, 95);
        assertEquals(RED, px(24, 80), "right angle at the start corner");
        assertEquals(WHITE, px(45, 80));
    }

    @Test
    void bucketFillsTheRegionDiagonallyWhenAskedAndStaysInTheSelection() {
        // Two squares at the left, each cut corner to corner by a black one-pixel diagonal and walled
        // off by a black column; white on the right
        BufferedImage img = canvas(200, 100, WHITE);
        // Diagonals from (0, 0) to (49, 49) and from (51, 0) to (100, 49), one pixel wide.
        for (int i = 0; i < 50; i++) {
            img.setRGB(i, i, 0xFF000000);
            img.setRGB(51 + i, i, 0xFF000000);
        }
        // Black columns at x 50 and 101 wall off the squares; the click at (5, 40) is below the
        // first diagonal and (40, 5) is above it.
        open(fill(fill(img, 50, 0, 1, 100, 0xFF000000), 101, 0, 1, 100, 0xFF000000));
        key(GLFW.GLFW_KEY_2);
        imgClick(5, 40);
        assertEquals(RED, px(2, 30));
        assertEquals(WHITE, px(40, 5), "a diagonal line holds the fill");
        // With diagonals on, the fill passes between pixels that touch only at corners, so from
        // below the second line it reaches (95, 5) above it, while the column at 101 still keeps
        // (150, 50) white.
        control(Id.BUCKET_DIAGONALS);
        imgClick(56, 40);
        assertEquals(RED, px(95, 5), "with diagonals it slips through");
        assertEquals(WHITE, px(150, 50));

        // Key 7 is the selection tool; the box from (120, 20) to (160, 60) limits the next fill,
        // which stops at x 160 and y 60.
        key(GLFW.GLFW_KEY_7);
        imgStroke(120, 20, 160, 60);
        key(GLFW.GLFW_KEY_2);
        imgClick(130, 30);
        assertEquals(RED, px(160, 60));
        assertEquals(WHITE, px(161, 30));
        assertEquals(WHITE, px(130, 61));
    }

    @Test
    void sprayBurstsDragsGathersToTheCentreAndKeepsGoingWhenHeld() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_3);
        // Preset 3 and a click 100 px into the speed slider set up the spray before the burst.
        preset(3);
        click(bounds(Id.SPRAY_SPEED_SLIDER).x + 100, 12);
        imgClick(30, 50);
        double[] burst = dots(30, 50);
        assertTrue(burst[0] > 10 && burst[2] <= 9, "a burst lands within the brush");

        control(Id.SPRAY_CENTER_BIAS);
        imgClick(80, 50);
        assertTrue(dots(80, 50)[1] < burst[1] - 1, "centre bias gathers the dots");

        imgStroke(110, 20, 190, 20);
        assertTrue(dots(150, 20)[0] > 0, "the drag sprays along its path");

        // Held still: the button is down on the display, where the tool polls it each frame
        press(sx(150), sy(75), 0);
        int before = count(RED);
        XInput.moveTo((int) (sx(150) * guiScale()), (int) (sy(75) * guiScale()));
        XInput.button(0, true);
        try {
            for (int i = 0; i < 5; i++) frame();
        } finally {
            XInput.button(0, false);
        }
        release(sx(150), sy(75), 0);
        assertTrue(count(RED) > before + 20, "held still, it keeps spraying");
    }

    /** The red pixels up to 20 px from (cx, cy): how many, their mean and their largest distance from it. */
    private static double[] dots(int cx, int cy) {
        // d[0] counts the dots, d[1] is a running mean updated as (mean * n + r) / (n + 1), and
        // d[2] keeps the maximum; for example radii 3 and then 5 give means 3 and then 4.
        double[] d = new double[3];
        // Rows are clamped to the canvas height of 100.
        for (int y = Math.max(0, cy - 20); y <= cy + 20 && y < 100; y++) {
            for (int x = cx - 20; x <= cx + 20; x++) {
                if (px(x, y) != RED) continue;
                double r = Math.hypot(x - cx, y - cy);
                d[1] = (d[1] * d[0] + r) / ++d[0];
                d[2] = Math.max(d[2], r);
            }
        }
        return d;
    }

    @Test
    void pickerTakesTheColourFromTheImageAlsoWithTheQuickKey() {
        open(fill(fill(canvas(200, 100, WHITE), 0, 0, 10, 10, 0xFF00FF00), 190, 0, 10, 10, BLUE));
        // The right page arrow, right of the hotbar, then the first slot of the second page
        click((width() + 182) / 2 + 24, height() - 15);
        slot(0);
        imgClick(5, 5);
        key(GLFW.GLFW_KEY_1);
        imgClick(50, 50);
        assertEquals(0xFF00FF00, px(50, 50));

        // Binds the quick picker to Q for this test; the finally block unbinds it with -1 so other
        // tests find it unset.
        ChimageKeybinds.QUICK_COLOR_PICKER.setKey(GLFW.GLFW_KEY_Q);
        try {
            host.onClient(() -> editor().m_7933_(GLFW.GLFW_KEY_Q, 0, 0));
            imgClick(195, 5);
            // While the quick key is held the left button picks blue; after the key is released
            // the pen paints with that blue.
            host.onClient(() -> editor().m_7920_(GLFW.GLFW_KEY_Q, 0, 0));
            imgClick(100, 50);
            assertEquals(BLUE, px(100, 50), "held, the quick key picks with the left button");
            assertEquals(BLUE, px(195, 5));
        } finally {
            ChimageKeybinds.QUICK_COLOR_PICKER.setKey(-1);
        }
    }
}
