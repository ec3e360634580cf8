/*
 * Drives the editor's navigation controls and checks each one by the pixels it leaves behind. It
 * covers undo and redo by keys and corner buttons, zoom by wheel and pan by middle drag, and
 * picking tools by number keys, Alt pages and a submenu. It also covers the offhand eraser with
 * the swap key, and the hide-UI and tool help buttons. Each test opens a fresh canvas, acts
 * through the driver's input helpers and reads image pixels back with px.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 6: undo and redo, zoom and pan, picking tools by key, submenu and offhand, hiding the UI, tool help. */
class NavigationTest extends EditorDriver {
    @Test
    void undoAndRedoByKeysAndButtons() {
        open(canvas(200, 100, WHITE));
        imgClick(20, 20);
        imgClick(60, 20);
        // The two clicks are two history steps, so one Ctrl+Z removes only the later dot at (60,
        // 20).
        ctrlKey(GLFW.GLFW_KEY_Z);
        assertEquals(WHITE, px(60, 20));
        assertEquals(RED, px(20, 20));
        // Corner buttons 1 and 2 act as undo and redo: the first takes away the remaining dot, the
        // second restores it, and Ctrl+Y then redoes the dot that the key undid.
        cornerButton(1);
        assertEquals(WHITE, px(20, 20));
        cornerButton(2);
        assertEquals(RED, px(20, 20));
        ctrlKey(GLFW.GLFW_KEY_Y);
        assertEquals(RED, px(60, 20));
    }

    @Test
    void theWheelZoomsAroundTheCursorAndTheMiddleButtonPans() {
        open(canvas(200, 100, WHITE));
        // The screen point of image pixel (50, 50) before zooming; every later click reuses it, so
        // zoom and pan are judged by which image pixel ends up under this fixed point.
        double x = sx(50), y = sy(50);
        scroll(x, y, 1);
        scroll(x, y, 1);
        click(x, y);
        assertEquals(RED, px(50, 50), "the pixel under the cursor stays under it");
        click(x + 10, y);
        assertEquals(RED, px(57, 50), "10 screen pixels are now fewer image pixels");
        assertEquals(WHITE, px(61, 50));

        // Button 2 is the middle button; a 40 screen pixel drag to the right shifts the image, so
        // the same screen point now falls on an image pixel left of 50.
        press(x, y, 2);
        dragTo(x + 40, y, 2);
        release(x + 40, y, 2);
        click(x, y);
        assertEquals(RED, px(19, 50), "the image moved right under the cursor");
        assertEquals(WHITE, px(35, 50));
    }

    @Test
    void numberKeysAltAndTheSubmenuPickTheTool() {
        // A blue 10x10 square in the top-right corner gives the colour picker something to take.
        open(fill(canvas(200, 100, WHITE), 190, 0, 10, 10, BLUE));
        key(GLFW.GLFW_KEY_2);
        imgClick(100, 50);
        assertEquals(RED, px(0, 99), "2 is the bucket");
        // Alt with 1 picks the first slot of the second page; its click on the blue square sets
        // blue, and plain 1 goes back to the pen, which then paints blue.
        holding(KeyEvent.VK_ALT, GLFW.GLFW_KEY_LEFT_ALT, () -> key(GLFW.GLFW_KEY_1));
        imgClick(195, 5);
        key(GLFW.GLFW_KEY_1);
        imgClick(50, 50);
        assertEquals(BLUE, px(50, 50), "Alt+1 is the colour picker on the second page, 1 the pen");

        // Hovers the middle of the fourth hotbar slot: the 182-wide hotbar is centred, slots are
        // taken as 20 apart, plus 10 to reach the slot's middle, 15 above the bottom.
        move((width() - 182) / 2 + 3 * 20 + 10, height() - 15);
        subSlot(3, 1);
        imgStroke(100, 10, 160, 70);
        assertEquals(BLUE, px(100, 40), "the shape submenu's second row is the circle");
        assertEquals(RED, px(130, 40));
    }

    @Test
    void theOffhandSlotAndTheSwapKeyTakeUpAndPutAwayTheEraser() {
        open(canvas(200, 100, WHITE));
        imgStroke(20, 50, 180, 50);
        // The offhand eraser erases softly back to the opened white, so the red line turns white
        // at x 35.
        offhand();
        imgClick(35, 50);
        assertEquals(WHITE, px(35, 50));
        key(GLFW.GLFW_KEY_F);
        imgClick(35, 50);
        assertEquals(RED, px(35, 50), "the swap key puts the eraser away");
        key(GLFW.GLFW_KEY_F);
        imgClick(100, 50);
        assertEquals(WHITE, px(100, 50), "and takes it up again");
        slot(0);
        imgClick(150, 80);
        assertEquals(RED, px(150, 80), "so does the selected slot");
    }

    @Test
    void theEyeHidesTheUiAndTheInfoButtonShowsTheToolsHelp() {
        open(canvas(200, 100, WHITE));
        // While the UI is hidden, both the image click and the slot click must be ignored.
        cornerButton(0);
        imgClick(50, 50);
        slot(1);
        cornerButton(0);
        assertEquals(WHITE, px(50, 50), "nothing paints with the UI hidden");
        imgClick(50, 50);
        assertEquals(RED, px(50, 50), "and the hotbar ignored the click: still the pen");

        // The info button sits 20 from the left and 45 above the bottom; the first tooltip line
        // names the current tool and changes once key 2 picks the bucket.
        click(20, height() - 45);
        assertEquals("Pen Tool Info:", host.onClient(() -> host.client.lastTooltip.get(0).getString()));
        key(GLFW.GLFW_KEY_2);
        click(20, height() - 45);
        assertEquals("Fill Bucket Info:", host.onClient(() -> host.client.lastTooltip.get(0).getString()));
    }
}
