package krw.mods.chimage.editor;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.lwjgl.glfw.GLFW;

import chimagehost.ChimageHost;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.TestHost;
import krw.mods.chimage.XInput;
import krw.mods.chimage.client.ChimageKeybinds;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.ColorPickerWidget;
import krw.mods.chimage.client.editor.CropManager;
import krw.mods.chimage.client.editor.HotbarWidget;
import krw.mods.chimage.client.editor.ResizeManager;
import krw.mods.chimage.client.editor.SelectionManager;
import krw.mods.chimage.client.editor.TopBarControls;
import krw.mods.chimage.client.editor.TopBarLayout;
import krw.mods.chimage.client.editor.TopSettingsWidget;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Base of the editor tests: drives the editor as a player does, in the one shared game. It opens
 * from the chat preview's edit button; mouse and key events go to the current screen with a frame
 * drawn after each; Ctrl, Shift, Alt and held buttons are pressed on the X display, where the mod
 * polls GLFW. Positions are GUI pixels; the img* helpers take image pixels and aim at the pixel's
 * centre on the drawn canvas. After each test the screens close and the settings are put back.
 */
abstract class EditorDriver {
    static final ChimageHost host = TestHost.get();
    static final int RED = 0xFFFF0000, WHITE = 0xFFFFFFFF, BLUE = 0xFF0000FF;
    private static final Object[] PICKERS = {ImageEditorScreen.colorPicker, ImageEditorScreen.textBackgroundColorPicker};
    private static final Map<Field, Object[]> SETTINGS = new HashMap<>();
    /**
     * The window mouse position before any editor test, put back by reset().
     */
    private static final double[] MOUSE = {host.client.f_91067_.m_91589_(), host.client.f_91067_.m_91594_()};
    /**
     * The GUI position of the last event, where drags start and held keys move the pointer.
     */
    private static double mouseX, mouseY;

    static {
        // The tool settings and view state as they were before any editor test, for reset()
        for (Class<?> c : new Class<?>[] {ImageEditorScreen.class, ColorPickerWidget.class, ResizeManager.class, CropManager.class,
                CanvasManager.class, HotbarWidget.class, TopSettingsWidget.class, ChimageKeybinds.class}) {
            for (Field f : c.getDeclaredFields()) {
                boolean isStatic = Modifier.isStatic(f.getModifiers());
                // ColorPickerWidget keeps its settings per instance, the other classes in statics,
                // so only those fields are saved.
                if (Modifier.isFinal(f.getModifiers()) || (isStatic == (c == ColorPickerWidget.class))) continue;
                // Only primitives and strings are kept, so a saved value cannot change through a
                // shared object.
                if (!f.getType().isPrimitive() && f.getType() != String.class) continue;
                f.setAccessible(true);
                Object[] owners = owners(f), values = new Object[owners.length];
                for (int i = 0; i < owners.length; i++) values[i] = get(f, owners[i]);
                SETTINGS.put(f, values);
            }
        }
    }

    /** A w x h image of one colour. */
    static BufferedImage canvas(int w, int h, int argb) {
        return fill(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), 0, 0, w, h, argb);
    }

    /** Paints a w x h rectangle of the image in one colour, before the image is opened. */
    static BufferedImage fill(BufferedImage img, int x0, int y0, int w, int h, int argb) {
        // x0..x0 + w and y0..y0 + h are exclusive at the far end, and the rectangle must lie
        // inside the image.
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) img.setRGB(x, y, argb);
        return img;
    }

    /** Types the text in a new chat, attaches the image and opens the editor with the preview's edit button. */
    static ImageEditorScreen open(BufferedImage img, String typed) {
        host.onClient(() -> {
            host.client.m_91152_(new ChatScreen(""));
            // Each character goes to the chat screen as typed input.
            for (char c : typed.toCharArray()) host.client.f_91080_.m_5534_(c, 0);
            ImageUploader.setPendingImage(img);
        });
        frame();
        return reopen();
    }

    /**
     * Opens the editor again on the attached image, with the chat preview's edit button. The
     * preview box sits above the right end of the chat input, 4 px from the right edge and 16 px
     * from the bottom: a 4 px pad, the thumbnail (at most 128 x 72), a 4 px gap, the row of five
     * 20 px buttons 4 px apart, the edit button first, and a 4 px pad.
     */
    static ImageEditorScreen reopen() {
        BufferedImage img = image();
        // The thumbnail scale never exceeds 1: for 200 x 100 it is min(1, 0.64, 0.72) = 0.64.
        double s = Math.min(1, Math.min(128.0 / img.getWidth(), 72.0 / img.getHeight()));
        // The box is at least as wide as the button row, 5 * 20 + 4 * 4 = 116.
        int inner = Math.max((int) (img.getWidth() * s), 5 * 20 + 4 * 4);
        // The box's left edge, plus half the slack to centre the row, plus 10 to hit the edit
        // button's middle; a 200 x 100 image gives width - 120.
        click(width() - 4 - inner - 4 + ClientConfig.previewOffsetX + (inner - 116) / 2 + 10,
                height() - 16 - 4 - 10 + ClientConfig.previewOffsetY);
        return editor();
    }

    static ImageEditorScreen open(BufferedImage img) {
        return open(img, "");
    }

    @AfterEach
    void closeTheEditor() {
        reset();
    }

    /**
     * Closes every screen and puts the tool settings, the view and the mouse back as they were
     * before the editor tests; a frame then lets go of what the mouse hovered.
     */
    static void reset() {
        host.onClient(() -> {
            // Setting no screen closes the editor and any screen under it.
            host.client.m_91152_(null);
            host.client.f_91067_.setPos(MOUSE[0], MOUSE[1]);
            SelectionManager.clearSelection();
            ImageUploader.clearPending();
            SETTINGS.forEach((f, values) -> {
                // owners(f) returns the same owners in the same order as when the values were
                // saved.
                for (int i = 0; i < values.length; i++) set(f, owners(f)[i], values[i]);
            });
        });
        frame();
    }

    private static Object[] owners(Field f) {
        // A static field has the single owner null; the instance fields are ColorPickerWidget's,
        // one value for each picker.
        return Modifier.isStatic(f.getModifiers()) ? new Object[] {null} : PICKERS;
    }

    private static Object get(Field f, Object owner) {
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object owner, Object v) {
        try {
            f.set(owner, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Screen screen() {
        return host.onClient(() -> host.client.f_91080_);
    }

    static ImageEditorScreen editor() {
        // Throws ClassCastException if the current screen is not the editor.
        return (ImageEditorScreen) screen();
    }

    static BufferedImage image() {
        return host.onClient(() -> ImageUploader.pendingImage);
    }

    static int px(int x, int y) {
        return image().getRGB(x, y);
    }

    static int width() {
        return host.client.m_91268_().m_85445_();
    }

    static int height() {
        return host.client.m_91268_().m_85446_();
    }

    /** Window pixels per GUI pixel. */
    static double guiScale() {
        return host.client.m_91268_().m_85449_();
    }

    /** Draws a frame (the screen's render, with the mouse where it was last put) and runs what it queued. */
    static void frame() {
        host.frame();
        host.drain();
    }

    private static void event(double x, double y, Runnable r) {
        host.onClient(() -> {
            // The window mouse takes window pixels, so GUI positions are scaled up first.
            host.client.f_91067_.setPos(x * guiScale(), y * guiScale());
            r.run();
        });
        mouseX = x;
        // Stored only after the event, so the next dragTo starts from here.
        mouseY = y;
        frame();
    }

    static void move(double x, double y) {
        event(x, y, () -> { });
    }

    static void press(double x, double y, int button) {
        event(x, y, () -> screen().m_6375_(x, y, button));
    }

    static void release(double x, double y, int button) {
        event(x, y, () -> screen().m_6348_(x, y, button));
    }

    static void click(double x, double y) {
        press(x, y, 0);
        release(x, y, 0);
    }

    /** Drags the held button to (x, y) in four steps. */
    static void dragTo(double x, double y, int button) {
        double x0 = mouseX, y0 = mouseY;
        for (int i = 1; i <= 4; i++) {
            // Each step sends its delta from the previous one, so the deltas add up to the whole
            // move; 0 to 40 sends 10, 20, 30, 40 with dx 10 each.
            double nx = x0 + (x - x0) * i / 4, ny = y0 + (y - y0) * i / 4, dx = nx - mouseX, dy = ny - mouseY;
            event(nx, ny, () -> screen().m_7979_(nx, ny, button, dx, dy));
        }
    }

    static void scroll(double x, double y, double amount) {
        event(x, y, () -> screen().m_6050_(x, y, amount));
    }

    static double sx(double imgX) {
        // Uses the canvas rectangle of the last drawn frame; a 400 px wide canvas at x 50 showing
        // 200 px gives sx(10) = 50 + 10.5 * 2 = 71.
        return CanvasManager.lastImageX + (imgX + 0.5) * CanvasManager.lastImageW / image().getWidth();
    }

    static double sy(double imgY) {
        return CanvasManager.lastImageY + (imgY + 0.5) * CanvasManager.lastImageH / image().getHeight();
    }

    static void imgClick(int x, int y) {
        click(sx(x), sy(y));
    }

    /** Presses the left button on the first image point, drags through the others and releases on the last. */
    static void imgStroke(int... xy) {
        press(sx(xy[0]), sy(xy[1]), 0);
        for (int i = 2; i < xy.length; i += 2) dragTo(sx(xy[i]), sy(xy[i + 1]), 0);
        // Released on the last point dragged to, or on the first when only one point is given.
        release(mouseX, mouseY, 0);
    }

    /** Where the top bar control of the editor as it stands is. */
    static TopBarLayout.Bounds bounds(TopBarControls.Id id) {
        // Looked up afresh, as the layout follows the editor's current tool.
        return host.onClient(() -> TopBarControls.forEditor(editor()).get(id));
    }

    /** Clicks the middle of a top bar control. */
    static void control(TopBarControls.Id id) {
        var b = bounds(id);
        click(b.x + b.width / 2.0, b.y + b.height / 2.0);
    }

    static void preset(int index) {
        var b = host.onClient(() -> TopBarControls.forEditor(editor()).getPreset(index));
        click(b.x + 10, b.y + 10);
    }

    // The hotbar: nine 20 px slots, 182 px in all, centred 4 px above the bottom edge
    static void slot(int index) {
        click((width() - 182) / 2 + index * 20 + 10, height() - 15);
    }

    /** The submenu row above the expanded slot (row 0 is the lowest). */
    static void subSlot(int index, int row) {
        click((width() - 182) / 2 + index * 20 + 10, height() - 26 - 21 - row * 20 + 9);
    }

    /** The offhand slot left of the hotbar, which holds the eraser. */
    static void offhand() {
        click((width() - 182) / 2 - 19, height() - 14);
    }

    /** The buttons in the bottom left corner: 0 hide UI, 1 undo, 2 redo. */
    static void cornerButton(int index) {
        click(20 + 25 * index, height() - 20);
    }

    static void accept() {
        click(width() - 20, height() - 20);
    }

    static void cancel() {
        click(width() - 45, height() - 20);
    }

    static void key(int glfwKey) {
        host.onClient(() -> {
            screen().m_7933_(glfwKey, 0, 0);
            // Keys such as Escape can close the screen, so the release goes only to a screen still
            // open.
            if (screen() != null) screen().m_7920_(glfwKey, 0, 0);
        });
        frame();
    }

    static void type(String text) {
        host.onClient(() -> {
            // Characters only, with no key presses.
            for (char c : text.toCharArray()) screen().m_5534_(c, 0);
        });
        frame();
    }

    /** Runs r with a key held on the X display, where Screen's Ctrl/Shift/Alt checks read it. */
    static void holding(int awtKey, int glfwKey, Runnable r) {
        // The X pointer is put where the last event went, in window pixels.
        XInput.moveTo((int) (mouseX * guiScale()), (int) (mouseY * guiScale()));
        XInput.key(awtKey, glfwKey, true);
        try {
            r.run();
        } finally {
            // Released even when r fails, so a failing test leaves no key held for the next.
            XInput.key(awtKey, glfwKey, false);
        }
    }

    static void ctrl(Runnable r) {
        holding(KeyEvent.VK_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL, r);
    }

    static void shift(Runnable r) {
        holding(KeyEvent.VK_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT, r);
    }

    static void ctrlKey(int glfwKey) {
        ctrl(() -> key(glfwKey));
    }

    /** How many pixels in the image have this colour. */
    static int count(int argb) {
        BufferedImage img = image();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) == argb) n++;
        return n;
    }
}
