/*
 * Checks the numeric rules behind the tools on exact pixels. It covers bucket tolerance as a
 * percentage of 255, set by the field and by Ctrl+wheel, and line snapping to 15 degree steps. It
 * also covers a kept ratio on a shape drawn up and to the left, the ends of the undo and redo
 * history, and a double click on an empty hotbar slot.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.client.editor.TopBarControls.Id;

/** The rules the tools rest on: fill tolerance, angle snap, kept ratio and the ends of the undo history. */
class ToolRulesTest extends EditorDriver {
    @Test
    void toleranceIsAPercentOfTheLargestChannelDifference() {
        // Column x is grey 255 - x: x channel steps away from the white first column
        BufferedImage img = canvas(200, 100, WHITE);
        // Column x on the left half is grey 255 - x in every channel, so column n differs from
        // column 0 by n in each channel; the right half stays white.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) img.setRGB(x, y, 0xFF000000 | (255 - x) * 0x010101);
        open(img);
        key(GLFW.GLFW_KEY_2);
        imgClick(0, 50);
        assertEquals(RED, px(0, 50));
        assertNotEquals(RED, px(1, 50), "0 % matches the same colour only");
        ctrlZ();

        control(Id.BUCKET_TOLERANCE_FIELD);
        type("10");
        imgClick(0, 50);
        // 10 % of 255 is 25.5, so column 25 with a difference of 25 matches and column 26 does
        // not.
        assertEquals(RED, px(25, 50), "10 % of 255 is 25");
        assertNotEquals(RED, px(26, 50));
        ctrlZ();

        move(sx(0), sy(50));
        // One Ctrl+wheel step raises the tolerance from 10 to 11 %, a limit of 28.05, so column 28
        // fills and column 29 does not.
        ctrl(() -> scroll(sx(0), sy(50), 1));
        imgClick(0, 50);
        assertEquals(RED, px(28, 50), "Ctrl+wheel: 11 % of 255 is 28");
        assertNotEquals(RED, px(29, 50));
    }

    private static void ctrlZ() {
        ctrlKey(GLFW.GLFW_KEY_Z);
    }

    @Test
    void linesSnapToTheNearestMultipleOfFifteenDegrees() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_5);
        preset(0);
        control(Id.LINE_SNAP);
        // The 26 by 31 drag is about 40.5 px long at about 50 degrees, which is nearer 45 than 60;
        // (70, 70) lies on the 45 degree line, while (66, 70) is near where the unsnapped line
        // would pass.
        imgStroke(50, 50, 76, 81);
        assertEquals(RED, px(70, 70), "40 px at 50 degrees is drawn at 45");
        assertEquals(WHITE, px(66, 70));
    }

    @Test
    void aKeptRatioTakesTheLongerSideTowardsTheCursor() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_4);
        control(Id.SHAPE_FILL);
        control(Id.SHAPE_RATIO);
        // From (150, 80) to (130, 70) is 20 wide and 10 tall; the longer side wins, so the filled
        // square spans 130..150 by 60..80 and both points at y 75 beside it stay white.
        imgStroke(150, 80, 130, 70);
        assertEquals(RED, px(135, 63), "20 x 10 up and left becomes 20 x 20 up and left");
        assertEquals(WHITE, px(125, 75));
        assertEquals(WHITE, px(155, 75));
    }

    @Test
    void undoStopsAtTheOpenedImageAndANewEditDropsWhatRedoHad() {
        open(canvas(200, 100, WHITE));
        imgClick(20, 20);
        // Undos past the first change nothing, and the image keeps its opened size.
        ctrlZ();
        ctrlZ();
        ctrlZ();
        assertEquals(WHITE, px(20, 20));
        assertEquals(200, image().getWidth());
        ctrlKey(GLFW.GLFW_KEY_Y);
        assertEquals(RED, px(20, 20));
        ctrlZ();
        // A new click after an undo clears the redo list, so Ctrl+Y brings back nothing.
        imgClick(60, 20);
        ctrlKey(GLFW.GLFW_KEY_Y);
        assertEquals(WHITE, px(20, 20), "the undone stroke is gone for good");
        assertEquals(RED, px(60, 20));
    }

    @Test
    void clickingAnEmptySlotAgainLeavesTheEditorWorking() {
        open(canvas(200, 100, WHITE));
        // Alt with 1 goes to the second page; slot 1 there is clicked twice, then key 1 must still
        // bring back a pen that paints.
        holding(KeyEvent.VK_ALT, GLFW.GLFW_KEY_LEFT_ALT, () -> key(GLFW.GLFW_KEY_1));
        slot(1);
        slot(1);
        key(GLFW.GLFW_KEY_1);
        imgClick(20, 20);
        assertEquals(RED, px(20, 20));
    }
}
