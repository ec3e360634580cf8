/*
 * Checks that cropping, resizing and expanding change the canvas size and keep the pixels in their
 * new places, using the EditorDriver helpers to drive the tools by mouse and key. Each test opens
 * a fresh image, picks a tool by number key and moves its handles or types in its fields. A top
 * bar control then applies the change, and the test reads the result back from the pending image.
 * The third and fourth tests also check that a selection made before the change is gone after it.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.client.editor.TopBarControls.Id;

/**
 * Job 5: crop, resize and expand change the canvas. The canvas is drawn 1:1 here, so an edge of
 * the image at pixel x is on screen at sx(x) - 0.5.
 */
class CanvasSizeTest extends EditorDriver {
    /** Drags the crop or expand handle on the image edge point (x, y) to the edge point (toX, toY). */
    private static void handle(int x, int y, int toX, int toY) {
        // sx gives a pixel's centre, so the half pixel shift puts the press on the edge; press,
        // four drag steps and release make one whole handle move.
        press(sx(x) - 0.5, sy(y) - 0.5, 0);
        dragTo(sx(toX) - 0.5, sy(toY) - 0.5, 0);
        release(sx(toX) - 0.5, sy(toY) - 0.5, 0);
    }

    private static void size(int w, int h) {
        // Comparing "WxH" strings shows both sizes in a single failure message.
        assertEquals(w + "x" + h, image().getWidth() + "x" + image().getHeight());
    }

    @Test
    void cropHandlesSetTheCutAndLetGoOnRelease() {
        BufferedImage img = canvas(200, 100, WHITE);
        img.setRGB(30, 20, BLUE);
        open(img);
        key(GLFW.GLFW_KEY_9);
        handle(0, 0, 20, 10);
        handle(200, 50, 120, 50);
        // Press at x 160, outside the 20..120 box left by the two handle moves, to check that a
        // released handle no longer follows the mouse.
        press(sx(160), sy(50), 0);
        dragTo(sx(100), sy(50), 0);
        release(sx(100), sy(50), 0);
        control(Id.CROP_APPLY);
        // The box is 20..120 by 10..100, giving 100x90; the blue pixel at (30, 20) moves by (-20,
        // -10) to (10, 10).
        size(100, 90);
        assertEquals(BLUE, px(10, 10));
    }

    @Test
    void resizeFromTheFieldsKeepsTheRatioUntilUnlinked() {
        open(fill(canvas(200, 100, BLUE), 0, 0, 100, 100, RED));
        key(GLFW.GLFW_KEY_8);
        control(Id.RESIZE_WIDTH);
        // Three backspaces clear "200"; with the link on, width 100 gives height 100 * 100 / 200 =
        // 50.
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("100");
        key(GLFW.GLFW_KEY_ENTER);
        size(100, 50);
        // The red left half is now 50 px wide, so x 25 is red and x 75 is blue.
        assertEquals(RED, px(25, 25));
        assertEquals(BLUE, px(75, 25));

        control(Id.RESIZE_LINK);
        control(Id.RESIZE_HEIGHT);
        // Two backspaces clear "50"; with the link off, the width stays 100.
        for (int i = 0; i < 2; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("80");
        key(GLFW.GLFW_KEY_ENTER);
        size(100, 80);

        control(Id.RESIZE_SCALE);
        control(Id.RESIZE_APPLY);
        // 50x40 is exactly half of 100x80.
        size(50, 40);
    }

    @Test
    void expandAddsCanvasTransparentBlackOrInTheChosenColour() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_9);
        // This test relies on a second press of 9 putting the handles into expand mode.
        key(GLFW.GLFW_KEY_9);
        handle(200, 50, 240, 50);
        control(Id.CROP_APPLY);
        size(240, 100);
        // With no fill chosen, the added 40 columns are fully transparent (alpha 0).
        assertEquals(0, px(220, 50) >>> 24);

        key(GLFW.GLFW_KEY_9);
        control(Id.EXPAND_FILL);
        handle(0, 50, -20, 50);
        control(Id.CROP_APPLY);
        size(260, 100);
        // The 20 new columns on the left are opaque black, and the old image now starts at x 20.
        assertEquals(0xFF000000, px(5, 50));
        assertEquals(WHITE, px(25, 50));

        key(GLFW.GLFW_KEY_9);
        control(Id.EXPAND_SELECTED_COLOR);
        handle(130, 100, 130, 110);
        control(Id.CROP_APPLY);
        size(260, 110);
        // The test expects the selected colour to be red.
        assertEquals(RED, px(130, 105));
    }

    @Test
    void cropResizeAndExpandDropTheSelectionTheyInvalidate() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_7);
        ctrlKey(GLFW.GLFW_KEY_A);
        key(GLFW.GLFW_KEY_9);
        handle(0, 0, 20, 20);
        control(Id.CROP_APPLY);
        key(GLFW.GLFW_KEY_7);
        imgClick(100, 50);
        // Cropping 20 px from the left and top of 200x100 leaves 180x80.
        size(180, 80);

        ctrlKey(GLFW.GLFW_KEY_A);
        key(GLFW.GLFW_KEY_8);
        control(Id.RESIZE_WIDTH);
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("90");
        key(GLFW.GLFW_KEY_ENTER);
        key(GLFW.GLFW_KEY_7);
        imgClick(50, 20);
        // With the link on, width 90 halves 180x80 to 90x40.
        size(90, 40);

        ctrlKey(GLFW.GLFW_KEY_A);
        key(GLFW.GLFW_KEY_9);
        key(GLFW.GLFW_KEY_9);
        handle(0, 20, -30, 20);
        control(Id.CROP_APPLY);
        shift(() -> key(GLFW.GLFW_KEY_DELETE));
        size(120, 40);
        // Expanding 30 px on the left makes 120 wide, and the old pixel (10, 20) is now at (40,
        // 20).
        assertEquals(WHITE, px(40, 20), "no selection left to delete from the moved pixels");
    }

    @Test
    void aCropHandleDraggedAcrossTheBoxThenMovesTheEdgeItIsDrawnOn() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_9);
        // The third move grabs x 100, which after the second move is the right edge of the 50..100
        // box, and drags it to 150.
        handle(0, 50, 100, 50);
        handle(200, 50, 50, 50);
        handle(100, 50, 150, 50);
        control(Id.CROP_APPLY);
        size(100, 100);
    }

    @Test
    void expandingOnePixelPastTheLeftEdgeAddsThatColumn() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_9);
        key(GLFW.GLFW_KEY_9);
        // A move of one pixel past the edge adds exactly one column: 201 wide.
        handle(0, 50, -1, 50);
        control(Id.CROP_APPLY);
        size(201, 100);
    }

    @Test
    void aResizeTooLargeToPreviewLeavesTheImage() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_8);
        control(Id.RESIZE_WIDTH);
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("99999");
        key(GLFW.GLFW_KEY_ENTER);
        // With width 99999 typed, the image keeps its 200x100 size.
        size(200, 100);
    }
}
