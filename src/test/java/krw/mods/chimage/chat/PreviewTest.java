/*
 * Checks the attachment preview drawn over the chat screen. It tests its spoiler, copy, save, edit
 * and remove buttons, the blank-image offer shown when the preview is always visible, and moving
 * the preview with a held button depending on `draggablePreview`. Chat is reopened before and
 * after each test, so each test starts with a fresh chat screen.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.XInput;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;

/** The preview of the attachment over the chat screen: its picture, its buttons and dragging it. */
class PreviewTest {
    @BeforeEach
    @AfterEach
    void openChat() {
        ChatUi.open();
    }

    @Test
    void buttonsToggleSpoilerCopySaveEditAndRemove() throws Exception {
        ChatUi.attach(ChatUi.png("preview.png", 40, 20, 0xFF336699));
        // The preview's texture is found by the "chimage:dynamic/" prefix; a width of 40 means the
        // 40x20 file is drawn unscaled.
        GuiGraphics.Drawn thumb = ChatUi.drawn("chimage:dynamic/");
        assertEquals(40, thumb.x2() - thumb.x1());

        ChatUi.click(ChatUi.drawn("gui/eye.png"));
        assertTrue(ChatUi.client(() -> ImageUploader.isSpoiler));
        assertNotNull(ChatUi.drawn("gui/closed_eye.png"));

        // Cleared to empty text, so the image flavour awaited below must come from the copy
        // button.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(""), null);
        ChatUi.click(ChatUi.drawn("gui/copy.png"));
        ChatUi.await(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
        assertEquals(40, ((BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor)).getWidth());

        File saved = new File("test-images/preview-saved.png").getAbsoluteFile();
        saved.delete();
        ChatUi.saveThroughDialog(() -> ChatUi.click(ChatUi.drawn("gui/save.png")), saved);
        ChatUi.await(() -> saved.length() > 0 && ImageIO.read(saved) != null);
        // A height of 20 shows the saved file is the 40x20 attachment.
        assertEquals(20, ImageIO.read(saved).getHeight());

        ChatUi.click(ChatUi.drawn("gui/pen.png"));
        assertTrue(ChatUi.screen() instanceof ImageEditorScreen);
        // Escape leaves the editor and returns to chat with the attachment still in place.
        ChatUi.key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(ChatUi.screen() instanceof ChatScreen);

        ChatUi.click(ChatUi.drawn("gui/cancel.png"));
        assertFalse(ChatUi.client(ImageUploader::hasPendingImage));
        // After cancel, both the pending image and its drawn preview are gone.
        assertNull(ChatUi.drawn("chimage:dynamic/"));
    }

    @Test
    void alwaysShownPreviewOffersANewBlankImage() {
        // Without the option, no placeholder is drawn when nothing is attached.
        assertNull(ChatUi.drawn("No image attached"));
        HOST.onClient(() -> ClientConfig.alwaysShowPreview = true);
        assertNotNull(ChatUi.drawn("No image attached"));
        ChatUi.click(ChatUi.drawn("New Image"));
        assertTrue(ChatUi.screen() instanceof ImageEditorScreen);
        // The "New Image" button opens the editor on a new image 512 wide.
        assertEquals(512, ChatUi.client(() -> ImageUploader.pendingImage.getWidth()));
    }

    @Test
    void heldButtonDragsThePreviewOnlyWhenDraggingIsEnabled() throws Exception {
        ChatUi.attach(ChatUi.png("drag.png", 40, 20, 0xFF996633));
        try {
            // The same drag runs twice. With dragging enabled, the preview must follow the mouse
            // by (-100, -50); with it disabled, it must stay where it was.
            for (boolean enabled : new boolean[] {true, false}) {
                HOST.onClient(() -> ClientConfig.draggablePreview = enabled);
                GuiGraphics.Drawn before = ChatUi.drawn("chimage:dynamic/");
                // The real button is pressed through XInput at doubled coordinates and held down
                // while the mouse moves, as in a drag.
                XInput.moveTo(before.x1() * 2, before.y1() * 2);
                XInput.button(0, true);
                ChatUi.click(before.x1(), before.y1(), 0);
                ChatUi.mouse(before.x1() - 100, before.y1() - 50);
                GuiGraphics.Drawn after = ChatUi.drawn("chimage:dynamic/");
                XInput.button(0, false);
                assertEquals(enabled ? before.x1() - 100 : before.x1(), after.x1());
                assertEquals(enabled ? before.y1() - 50 : before.y1(), after.y1());
                // Attaches again, so the second pass starts from a fresh attachment.
                ChatUi.attach(ChatUi.png("drag.png", 40, 20, 0xFF996633));
            }
        } finally {
            // Restores `draggablePreview` to true in `finally`, even if an assertion failed.
            HOST.onClient(() -> ClientConfig.draggablePreview = true);
        }
    }
}
