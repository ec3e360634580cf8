/*
 * Checks how the editor is entered and left. It opens on a pending image with typed chat text and
 * closes back to a ChatScreen by Accept, Escape or Cancel. It can be reopened on the same image
 * with its undo history. It also checks which data is sent for a raw image after an edit or none,
 * and opens the editor from a chat image's remix button after a round trip through the server.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.client.ChatImageRenderer;
import krw.mods.chimage.client.IChatImageClickable;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.mixin.ChatScreenAccessor;
import net.minecraft.client.gui.screens.ChatScreen;

/** Job 1: the editor opens on the attached image and on a chat image, and closes back to chat. */
class OpenCloseTest extends EditorDriver {
    private static String chatText() {
        // The text of the chat screen's input box, read through the mixin accessor on the client
        // side.
        return host.onClient(() -> ((ChatScreenAccessor) screen()).getInput().m_94155_());
    }

    @Test
    void acceptAndEscapeKeepTheEditsAndGiveBackTheTypedText() {
        open(canvas(200, 100, WHITE), "look at this");
        imgClick(20, 20);
        accept();
        assertInstanceOf(ChatScreen.class, screen());
        assertEquals("look at this", chatText());
        assertEquals(RED, px(20, 20));

        // Escape closes like Accept: both dots survive and the typed text comes back.
        reopen();
        imgClick(60, 20);
        key(GLFW.GLFW_KEY_ESCAPE);
        assertEquals("look at this", chatText());
        assertEquals(RED, px(20, 20));
        assertEquals(RED, px(60, 20));
    }

    @Test
    void cancelRevertsToTheImageAsOpened() {
        open(canvas(200, 100, WHITE));
        imgClick(20, 20);
        // Accept keeps the first dot, so the later Cancel reverts only to the image as last opened
        // and leaves that dot red.
        accept();
        reopen();
        imgStroke(60, 20, 90, 40);
        imgClick(120, 50);
        cancel();
        assertInstanceOf(ChatScreen.class, screen());
        assertEquals(RED, px(20, 20));
        assertEquals(WHITE, px(75, 30));
        assertEquals(WHITE, px(120, 50));
    }

    @Test
    void anEditedGifIsSentAsDrawnWhileCancelOrNoEditKeepsItsOwnBytes() throws Exception {
        open(canvas(80, 80, WHITE));
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a'};
        // Raw bytes set as pending data; assertSame checks that this very array stays pending
        // while the image goes out unedited.
        host.onClient(() -> ImageUploader.pendingRawData = gif);
        imgClick(20, 20);
        cancel();
        assertSame(gif, ImageUploader.pendingRawData);
        reopen();
        accept();
        assertSame(gif, ImageUploader.pendingRawData);
        reopen();
        // Once the image is edited it is sent from its pixels: the PNG stored under the returned
        // UUID in chimage_storage carries the red dot.
        imgClick(20, 20);
        accept();
        UUID sent = host.onClient(ImageUploader::sendPendingImage);
        assertEquals(RED, ImageIO.read(new File("chimage_storage", sent + ".png")).getRGB(20, 20));
    }

    @Test
    void theRemixButtonOpensTheEditorOnAChatImage() throws Exception {
        // With a chat screen up and a green 120x90 image pending, Enter sends it.
        host.onClient(() -> {
            host.client.m_91152_(new ChatScreen(""));
            ImageUploader.setPendingImage(canvas(120, 90, 0xFF00FF00));
        });
        frame();
        key(GLFW.GLFW_KEY_ENTER);
        // The image goes to the server and comes back as a chat message
        host.onClient(() -> host.client.m_91152_(new ChatScreen("")));
        // Polls up to 100 times, 50 ms apart (about 5 s), until an image shows up in the chat.
        int[] corner = null;
        for (int i = 0; i < 100 && corner == null; i++) {
            Thread.sleep(50);
            frame();
            corner = host.onClient(() -> newestImageCorner((IChatImageClickable) host.client.f_91065_.m_93076_()));
        }
        assertNotNull(corner, "the image came back in the chat");
        // The remix button shows in the top-right corner of the hovered image
        int d = 3;
        move(corner[0] - d, corner[1] + d);
        while (!ChatImageRenderer.lastHoveredRemixButton && d < 16) {
            d++;
            move(corner[0] - d, corner[1] + d);
        }
        assertTrue(ChatImageRenderer.lastHoveredRemixButton);
        click(corner[0] - d, corner[1] + d);
        assertInstanceOf(ImageEditorScreen.class, screen());
        // The editor has opened on the chat image itself, as its width of 120 and green centre
        // show.
        assertEquals(120, image().getWidth());
        assertEquals(0xFF00FF00, px(60, 45));
        imgClick(60, 45);
        accept();
        assertInstanceOf(ChatScreen.class, screen());
        assertEquals(RED, px(60, 45));
    }

    /** The top-right corner of the lowest (newest) image in the chat, from the points the chat reports as on an image. */
    private static int[] newestImageCorner(IChatImageClickable chat) {
        // First scans rows from the bottom for any point on an image, which is taken as the
        // newest. Then it scans rows from the top, each from right to left, for the first point on
        // that same image. With no image found, both loops end at once and null is returned.
        UUID newest = null;
        for (int y = height() - 1; y >= 0 && newest == null; y--) {
            for (int x = 0; x < width() && newest == null; x++) newest = chat.getClickedImage(x, y);
        }
        for (int y = 0; newest != null && y < height(); y++) {
            for (int x = width() - 1; x >= 0; x--) {
                if (newest.equals(chat.getClickedImage(x, y))) return new int[] {x, y};
            }
        }
        return null;
    }

    @Test
    void reopeningTheSameImageKeepsItsHistory() {
        open(canvas(200, 100, WHITE));
        imgClick(20, 20);
        accept();
        reopen();
        // Reopening the same image keeps its history, so Ctrl+Z reaches past the earlier Accept.
        ctrlKey(GLFW.GLFW_KEY_Z);
        assertEquals(WHITE, px(20, 20), "the click made before closing is undone");
    }
}
