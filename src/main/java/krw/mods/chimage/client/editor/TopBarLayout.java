/*
 * Holds the pixel constants and small position helpers that place top-bar controls, plus an
 * immutable Bounds rectangle and a Flow cursor that lays controls out left to right. Text-option
 * positions chain off one another, so changing an earlier constant shifts every later control and
 * the overflow threshold too.
 */
package krw.mods.chimage.client.editor;

public final class TopBarLayout {
    public static final int BAR_HEIGHT = 25;
    public static final int CONTROL_Y = 2;
    public static final int CONTROL_SIZE = 20;
    public static final int LEFT_PADDING = 10;
    public static final int CONTROL_GAP = 4;
    public static final int RIGHT_RESERVED_WIDTH = 65;

    public static final int TEXT_FONT_X = 10;
    public static final int TEXT_FONT_WIDTH = 150;
    public static final int TEXT_SIZE_X = 170;
    public static final int TEXT_SIZE_WIDTH = 50;
    public static final int TEXT_OPTIONS_X = 230;
    /**
     * 24: one 20-pixel button plus the 4-pixel gap.
     */
    public static final int TEXT_OPTION_STEP = CONTROL_SIZE + CONTROL_GAP;
    public static final int TEXT_ADVANCED_CONTROL_COUNT = 4;
    public static final int TEXT_OVERFLOW_WIDTH = 20;

    private TopBarLayout() {}

    /**
     * Immutable rectangle; it can only be created through buttonAt, bounds or Flow, since the
     * constructor is private.
     */
    public static final class Bounds {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        private Bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Includes every edge, so a 20-wide button at x 10 answers true for mouseX 10 through 30.
         */
        public boolean contains(double mouseX, double mouseY) {
            return TopBarLayout.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * Mutable cursor: each button or field call returns bounds at the current x and then advances
     * past them plus the gap, so call order decides placement.
     */
    public static final class Flow {
        private int x;
        private final int y;
        private final int gap;

        public Flow(int x, int y, int gap) {
            this.x = x;
            this.y = y;
            this.gap = gap;
        }

        public Bounds button() {
            Bounds bounds = new Bounds(x, y, CONTROL_SIZE, CONTROL_SIZE);
            x += CONTROL_SIZE + gap;
            return bounds;
        }

        /**
         * Fields use y 4 and height 16, unlike 20-pixel buttons at y 2; a width of 30 at x 106
         * moves the cursor to 140.
         */
        public Bounds field(int width) {
            Bounds bounds = new Bounds(x, 4, width, 16);
            x += width + gap;
            return bounds;
        }

        /**
         * Next free x, read without advancing the cursor.
         */
        public int position() {
            return x;
        }
    }

    public static int textStyleX(int index) {
        return TEXT_OPTIONS_X + index * TEXT_OPTION_STEP;
    }

    /**
     * Alignment starts 30 past where a fifth style button would sit: 326 + 30 = 356.
     */
    public static int textAlignmentX(int index) {
        return textStyleX(4) + 30 + index * TEXT_OPTION_STEP;
    }

    /**
     * 404 + 24 + 30 = 458; the background toggle and its colour follow at 506 and 530.
     */
    public static int textAdvancedX() {
        return textAlignmentX(2) + TEXT_OPTION_STEP + 30;
    }

    public static int textBackgroundX() {
        return textAdvancedX() + 2 * TEXT_OPTION_STEP;
    }

    public static int textBackgroundColorX() {
        return textAdvancedX() + 3 * TEXT_OPTION_STEP;
    }

    /**
     * The last button ends at 530 + 20, and adding a 10-pixel margin gives 560; that exceeds width
     * minus 65 whenever width is below 625.
     */
    public static boolean textOptionsOverflow(int width) {
        return textAdvancedX() + 3 * TEXT_OPTION_STEP
                + CONTROL_SIZE + 10 > rightControlsStart(width);
    }

    /**
     * Keeps the 20-wide overflow button flush against the reserved right area: width 800 gives
     * 715.
     */
    public static int textOverflowX(int width) {
        return width - RIGHT_RESERVED_WIDTH - TEXT_OVERFLOW_WIDTH;
    }

    public static int penSliderX(int sizeFieldX) {
        return sizeFieldX + 35;
    }

    /**
     * 110 clears the 100-wide slider plus a 10-pixel margin.
     */
    public static int optionXAfterSlider(int sliderX) {
        return sliderX + 110;
    }

    public static Bounds buttonAt(int x) {
        return new Bounds(x, CONTROL_Y, CONTROL_SIZE, CONTROL_SIZE);
    }

    public static Bounds bounds(int x, int y, int width, int height) {
        return new Bounds(x, y, width, height);
    }

    public static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x
                && mouseX <= x + width
                && mouseY >= y
                && mouseY <= y + height;
    }

    public static final class Resize {
        public static final int WIDTH_FIELD_X = 25;
        public static final int HEIGHT_FIELD_X = 85;
        public static final int LINK_BUTTON_X = 130;
        public static final int UPSCALE_BUTTON_X = 155;
        public static final int SLIDER_X = 215;
        public static final int RESET_BUTTON_X = 325;
        public static final int APPLY_BUTTON_X = 350;

        private Resize() {}
    }

    public static int rightControlsStart(int width) {
        return width - RIGHT_RESERVED_WIDTH;
    }

    /**
     * True when a button at x ends by the start of the right controls: for width 800, any x up to
     * 715 fits.
     */
    public static boolean fitsBeforeRightControls(int x, int width) {
        return x + CONTROL_SIZE <= rightControlsStart(width);
    }
}
