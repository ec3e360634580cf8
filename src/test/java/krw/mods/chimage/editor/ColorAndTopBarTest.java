package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.TopBarControls.Id;

/** Job 3: the colour picker panel and the top settings bar set what the tools paint. */
class ColorAndTopBarTest extends EditorDriver {
    // The 200 px wide panel hangs 10 px from the right edge under the bar: the mode button and hex
    // field on its first line, the slider rows at y 171 + 18 * row, each a 120 px track 25 px in
    // and a value box 165 px in.
    private static final int ROW = 171;

    private static int panel() {
        // The 200 px panel plus its 10 px margin.
        return width() - 210;
    }

    private static void channel(int row, double value) {
        // Value 0..1 maps along the 120 px track, so 1/3 clicks 65 px into the panel; + 5 hits the
        // row's track.
        click(panel() + 25 + value * 120, ROW + row * 18 + 5);
    }

    /**
     * Returns expected when every byte, alpha included, is within 2, and otherwise the real
     * colour, so the assertion fails showing it.
     */
    private static int near(int argb, int expected) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((argb >>> shift) & 0xFF) - ((expected >>> shift) & 0xFF)) > 2) return argb;
        }
        return expected;
    }

    @Test
    void slidersInEveryModeTheHexFieldAndAlphaSetThePaint() {
        open(canvas(200, 100, WHITE));
        control(Id.COLOR_PREVIEW);
        // Green is row 1 in RGB mode; full green on the starting red gives yellow.
        channel(1, 1.0);
        imgClick(20, 20);
        assertEquals(0xFFFFFF00, px(20, 20), "RGB: green up to 255 on red");

        // The mode button moves to HSV, where row 0 is hue.
        click(panel() + 50, 43);
        channel(0, 1 / 3.0);
        imgClick(40, 20);
        assertEquals(0xFF00FF00, px(40, 20), "HSV: hue to 120 degrees");

        // Again to HSL, where row 2 is lightness; near() allows for rounding.
        click(panel() + 50, 43);
        channel(2, 0.75);
        imgClick(60, 20);
        assertEquals(0xFF80FF80, near(px(60, 20), 0xFF80FF80), "HSL: lightness to 75 %");

        click(panel() + 133, 42);
        for (int i = 0; i < 8; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("0000FF");
        key(GLFW.GLFW_KEY_ENTER);
        imgClick(80, 20);
        assertEquals(BLUE, px(80, 20), "hex");

        // The alpha value box of row 3, 165 + 18 px into the panel.
        click(panel() + 183, ROW + 3 * 18 + 8);
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("50");
        key(GLFW.GLFW_KEY_ENTER);
        imgClick(100, 20);
        // Blue at half alpha over white gives about 0x80 red and green.
        assertEquals(0xFF8080FF, near(px(100, 20), 0xFF8080FF), "half alpha blends with the white under it");
    }

    @Test
    void aHexFieldHalfWayThroughAnEditPaintsThePickersColour() {
        open(canvas(200, 100, WHITE));
        control(Id.COLOR_PREVIEW);
        channel(1, 1.0);
        click(panel() + 133, 42);
        // One backspace leaves five hex digits, not a whole colour.
        key(GLFW.GLFW_KEY_BACKSPACE);
        imgClick(20, 20);
        assertEquals(0xFFFFFF00, px(20, 20), "five digits left: the pen keeps yellow");
        // The 2 is pressed, not typed, and picks the bucket.
        key(GLFW.GLFW_KEY_2);
        imgClick(100, 60);
        assertEquals(0xFFFFFF00, px(100, 60), "and so does the bucket");
    }

    /** Presses the size slider this far in and drags it further. */
    private static void slide(int from, int to) {
        int x = bounds(Id.PEN_SIZE_SLIDER).x;
        // y 12 is on the top bar's slider row.
        press(x + from, 12, 0);
        dragTo(x + to, 12, 0);
        release(x + to, 12, 0);
    }

    // A brush of size s covers s pixels across: s / 2 left of its centre, s / 2 - 1 right of it
    @Test
    void sizePresetsFieldAndSliderSetTheBrushAlsoForTheEraserOnTheBucketSlot() {
        open(canvas(200, 100, WHITE));
        preset(3);
        imgClick(20, 50);
        // Preset 16 at centre 20 reaches 20 + 7 = 27.
        assertEquals(RED, px(27, 50));
        assertEquals(WHITE, px(29, 50), "preset 16");

        control(Id.PEN_SIZE_FIELD);
        // One backspace leaves "1" of the "16", and typing 0 makes 10, reaching 60 + 4 = 64.
        key(GLFW.GLFW_KEY_BACKSPACE);
        type("0");
        imgClick(60, 50);
        assertEquals(RED, px(64, 50));
        assertEquals(WHITE, px(65, 50), "typed 10");

        slide(20, 30);
        imgClick(150, 50);
        // Size 30 at centre 150 reaches 150 + 14 = 164.
        assertEquals(RED, px(164, 50));
        assertEquals(WHITE, px(166, 50), "slider 30");

        key(GLFW.GLFW_KEY_2);
        key(GLFW.GLFW_KEY_F);
        slide(6, 12);
        shift(() -> imgStroke(140, 40, 140, 60));
        assertEquals(0, px(145, 50) >>> 24);
        assertEquals(RED, px(147, 50), "the eraser takes the size dragged on its slider");

        move(sx(100), sy(80));
        ctrl(() -> {
            scroll(sx(100), sy(80), 1);
            scroll(sx(100), sy(80), 1);
        });
        shift(() -> imgStroke(158, 40, 158, 60));
        assertEquals(0, px(151, 50) >>> 24, "and the size Ctrl+wheel gives it");
        assertEquals(RED, px(149, 50));
        // Tolerance is a bucket setting, so sizing the eraser on that slot must not change it.
        assertEquals(0, host.onClient(() -> ImageEditorScreen.bucketTolerance), "the bucket's tolerance stays");
    }
}
