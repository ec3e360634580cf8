package krw.mods.chimage;

import java.awt.Robot;
import java.awt.event.InputEvent;

import org.lwjgl.glfw.GLFW;

import chimagehost.ChimageHost;

/**
 * Holds keys and mouse buttons on the X display, where the game's window reads them through GLFW
 * (the mod polls GLFW itself). Each call waits until the window reports the new state.
 */
public final class XInput {
    /**
     * One robot, made on first use and shared by every call.
     */
    private static Robot robot;

    private XInput() {
    }

    private static Robot robot() {
        try {
            if (robot == null) robot = new Robot();
            return robot;
        } catch (Exception e) {
            // A robot cannot be made without a display, and every input test needs one.
            throw new IllegalStateException("No X display for input", e);
        }
    }

    /** Moves the pointer over the window, in window pixels, and tells the game's mouse handler. */
    public static void moveTo(int x, int y) {
        ChimageHost host = TestHost.get();
        robot().mouseMove(x, y);
        robot().waitForIdle();
        // The handler is also told directly, so the game's cursor does not wait on a GLFW
        // callback.
        host.onClient(() -> host.client.f_91067_.setPos(x, y));
    }

    /** Holds (or releases) a key: awtKey for the display, glfwKey to check the window's state. */
    public static void key(int awtKey, int glfwKey, boolean down) {
        if (down) robot().keyPress(awtKey);
        else robot().keyRelease(awtKey);
        awaitState(() -> GLFW.glfwGetKey(window(), glfwKey) == (down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE));
    }

    /** Holds (or releases) a mouse button: 0 left, 1 right, 2 middle. */
    public static void button(int button, boolean down) {
        // AWT numbers buttons 1 left, 2 middle, 3 right, GLFW 0 left, 1 right, 2 middle. So GLFW 1
        // maps to AWT 3.
        int mask = InputEvent.getMaskForButton(button == 0 ? 1 : button == 1 ? 3 : 2);
        if (down) robot().mousePress(mask);
        else robot().mouseRelease(mask);
        awaitState(() -> GLFW.glfwGetMouseButton(window(), button) == (down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE));
    }

    private static long window() {
        return TestHost.get().client.m_91268_().m_85439_();
    }

    private static void awaitState(java.util.function.BooleanSupplier reached) {
        ChimageHost host = TestHost.get();
        robot().waitForIdle();
        // Up to 200 checks 10 ms apart, about two seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            boolean done = host.onClient(() -> {
                // Events are polled on the client thread, which owns the window, so the state read
                // next includes the robot's input.
                GLFW.glfwPollEvents();
                return reached.getAsBoolean();
            });
            if (done) return;
            robot().delay(10);
        }
        throw new IllegalStateException("The window did not report the input");
    }
}
