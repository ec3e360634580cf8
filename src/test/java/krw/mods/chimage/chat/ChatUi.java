package krw.mods.chimage.chat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;

import chimagehost.ChimageHost;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.TestHost;
import krw.mods.chimage.client.ClientImageReceiver;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.mixin.ChatScreenAccessor;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * The player's side of the chat screen for the tests: open it, type, press keys, move and click
 * the mouse (in GUI pixels, the window being twice as large), draw frames and read what they drew.
 */
final class ChatUi {
    /**
     * Starts the shared game when this class is first used.
     */
    static final ChimageHost HOST = TestHost.get();

    private ChatUi() {
    }

    static <T> T client(Callable<T> task) {
        return HOST.onClient(task);
    }

    static Screen screen() {
        return client(() -> HOST.client.f_91080_);
    }

    /** Opens a new chat screen with nothing attached and the options the tests change put back. */
    static void open() {
        HOST.onClient(() -> {
            // Closing the old screen first lets its close handling run under the test's options.
            // The attachment is cleared afterwards either way.
            HOST.client.m_91152_(null);
            ImageUploader.clearPending();
            ClientConfig.alwaysShowPreview = false;
            ClientConfig.clearAttachmentOnClose = false;
            ClientConfig.autoDownload = true;
            ClientConfig.renderImagesInline = false;
            ClientConfig.unblurOnHover = true;
            ClientConfig.autoplayGifs = true;
            HOST.client.f_91066_.m_232102_().m_231514_(1.0);
            HOST.client.m_91152_(new ChatScreen(""));
        });
        // The mouse goes to the corner, so nothing starts out hovered.
        mouse(0, 0);
    }

    static void type(String text) {
        HOST.onClient(() -> text.chars().forEach(c -> HOST.client.f_91080_.m_5534_((char) c, 0)));
    }

    static void key(int glfwKey) {
        HOST.onClient(() -> HOST.client.f_91080_.m_7933_(glfwKey, 0, 0));
        // Runs the work the key queued before the caller looks at the result.
        HOST.drain();
    }

    static void enter() {
        key(GLFW.GLFW_KEY_ENTER);
    }

    static String input() {
        return client(() -> ((ChatScreenAccessor) HOST.client.f_91080_).getInput().m_94155_());
    }

    /** Where the mouse is, in GUI pixels. */
    static void mouse(double x, double y) {
        // Window pixels are twice GUI pixels, so GUI (10, 5) is window (20, 10).
        HOST.onClient(() -> HOST.client.f_91067_.setPos(x * 2, y * 2));
    }

    /** Moves the mouse there, draws a frame (hover state) and clicks with the button. */
    static boolean click(double x, double y, int button) {
        mouse(x, y);
        // A frame is drawn first because screens take the hover state from it.
        HOST.frame();
        boolean used = client(() -> HOST.client.f_91080_.m_6375_(x, y, button));
        // The release goes only to a screen still open; the press may have closed it.
        HOST.onClient(() -> HOST.client.f_91080_ != null && HOST.client.f_91080_.m_6348_(x, y, button));
        HOST.drain();
        return used;
    }

    static boolean click(GuiGraphics.Drawn at) {
        return click((at.x1() + at.x2()) / 2.0, (at.y1() + at.y2()) / 2.0, 0);
    }

    /** Draws a frame and returns what it drew. */
    static List<GuiGraphics.Drawn> frame() {
        HOST.frame();
        return client(() -> HOST.client.lastDrawn);
    }

    /** The last texture or text drawn by a new frame whose name contains the given text, or null. */
    static GuiGraphics.Drawn drawn(String what) {
        // Reduce keeps the last match, the one drawn on top.
        return frame().stream().filter(d -> d.what().contains(what)).reduce((a, b) -> b).orElse(null);
    }

    /** Whether a new frame draws the named texture or text inside the area (by its centre). */
    static boolean drawnOn(String what, GuiGraphics.Drawn area) {
        // Compares doubled coordinates, so the centre (x1+x2)/2 is tested against the area without
        // dividing.
        return frame().stream().anyMatch(d -> d.what().contains(what) && d.x1() + d.x2() >= 2 * area.x1()
                && d.x1() + d.x2() <= 2 * area.x2() && d.y1() + d.y2() >= 2 * area.y1() && d.y1() + d.y2() <= 2 * area.y2());
    }

    /** Waits (drawing frames, as the game does) until the condition holds on the client thread. */
    static void await(Callable<Boolean> condition) {
        // 500 tries, 20 ms apart plus a frame each, so at least ten seconds.
        for (int i = 0; i < 500; i++) {
            HOST.drain();
            HOST.frame();
            if (client(condition)) return;
            sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until a frame draws a texture or text whose name contains the given text. */
    static void awaitDrawn(String what) {
        await(() -> HOST.client.lastDrawn.stream().anyMatch(d -> d.what().contains(what)));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG file of one colour, in the tests' working directory. */
    static File png(String name, int w, int h, int argb) throws Exception {
        File f = file(name);
        // TYPE_INT_ARGB keeps the colour's alpha in the file.
        ImageIO.write(solid(w, h, argb, BufferedImage.TYPE_INT_ARGB), "png", f);
        return f;
    }

    /** A GIF of two frames (red, then blue), in the tests' working directory. */
    static File gif(String name) throws Exception {
        File f = file(name);
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (javax.imageio.stream.ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xFFFF0000, 0xFF0000FF}) {
                // TYPE_INT_RGB drops alpha; both frame colours are opaque anyway.
                writer.writeToSequence(new javax.imageio.IIOImage(solid(80, 80, rgb, BufferedImage.TYPE_INT_RGB), null, null), null);
            }
            writer.endWriteSequence();
        }
        return f;
    }

    private static File file(String name) {
        File dir = new File("test-images");
        dir.mkdirs();
        // Absolute, so the path means the same file wherever it is resolved from.
        return new File(dir, name).getAbsoluteFile();
    }

    private static BufferedImage solid(int w, int h, int argb, int type) {
        BufferedImage img = new BufferedImage(w, h, type);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** Drops the file on the chat screen and waits until it is attached. */
    static void attach(File file) {
        HOST.onClient(() -> HOST.client.f_91080_.m_7400_(List.of(file.toPath())));
        // Waits for compression too, so the attachment is final before the caller goes on.
        await(() -> ImageUploader.hasPendingImage() && !ImageUploader.isCompressing);
    }

    /**
     * Runs the action that opens the game's save dialog and answers the dialog on the X display with
     * the path. The dialog asks the window manager for the active window to attach to; the test
     * display has none, so the root window names the game's window, as a window manager does.
     * Nothing is started while the game starts the dialog's program: a program started at that
     * moment would hand its pipes to the dialog and wait on them as long as the dialog is up.
     */
    static void saveThroughDialog(Runnable action, File dest) throws Exception {
        long window = client(() -> GLFWNativeX11.glfwGetX11Window(HOST.client.m_91268_().m_85439_()));
        // Sets the root's active window property as one 32-bit value.
        run("xprop", "-root", "-f", "_NET_ACTIVE_WINDOW", "32x", "-set", "_NET_ACTIVE_WINDOW", "0x" + Long.toHexString(window));
        // The waiter is started before the action, since nothing may be started while the dialog
        // starts. --sync blocks until a window with the title exists.
        Process shown = new ProcessBuilder("xdotool", "search", "--sync", "--name", DIALOG).inheritIO().start();
        action.run();
        try {
            // The result is not checked; the loop below tries as long as the dialog is found.
            shown.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
            // Typed as a keyboard does (not sent to the window, which the dialog would ignore), again
            // while the dialog is still up: it may take keys only once it has settled
            for (int i = 0; i < 5 && !dest.isFile()
                    && run("xdotool", "search", "--name", DIALOG, "windowfocus", "--sync", "sleep", "0.5") == 0; i++) {
                // ctrl+a selects the name field, so the typed path replaces it.
                run("xdotool", "key", "--clearmodifiers", "ctrl+a", "type", "--delay", "5", dest.getPath());
                // Return confirms. The pause gives the file time to appear before the loop checks
                // dest.
                run("xdotool", "sleep", "0.3", "key", "Return", "sleep", "1");
            }
            await(dest::isFile);
        } finally {
            // The waiter and any dialog left are killed, and focus goes back to the game so later
            // input reaches it.
            shown.destroy();
            run("xdotool", "search", "--name", DIALOG, "windowkill");
            HOST.onClient(() -> GLFW.glfwFocusWindow(HOST.client.m_91268_().m_85439_()));
        }
    }

    private static final String DIALOG = "Save Chimage Image";

    private static int run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // A command running past 30 seconds is killed; the second wait then returns its exit code.
        if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) p.destroy();
        return p.waitFor();
    }

    /** The id of the newest image in chat (from the layout tag the mod puts on its message). */
    static UUID lastImage() {
        return client(() -> {
            // The first tagged message found is taken as the newest, so the list is walked from
            // its start.
            for (GuiMessage m : HOST.client.f_91065_.m_93076_().messages()) {
                String tag = m.content().m_7383_().m_131189_();
                // The tag is "chimage:" then the id; split keeps only the part after the first
                // colon, so any later fields are ignored.
                if (tag != null && tag.startsWith("chimage:")) return UUID.fromString(tag.split(":")[1]);
            }
            return null;
        });
    }

    /** Attaches the image in the open chat, types the text and sends; returns the shown image's id. */
    static UUID send(File image, String text) {
        attach(image);
        type(text);
        enter();
        UUID id = lastImage();
        // Waits for the texture so callers can find the image drawn, then leaves a fresh chat
        // screen.
        await(() -> ClientImageReceiver.hasTexture(id));
        open();
        return id;
    }
}
