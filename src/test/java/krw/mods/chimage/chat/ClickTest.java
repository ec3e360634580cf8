/*
 * Checks what clicking a chat image does: opening the full-screen viewer and using its buttons,
 * Shift-click to save, Ctrl-click to copy, the Shift-hover tooltip and the remix button. Before
 * each test, chat is opened, a fresh 160x100 image is sent, and its id is kept so `image()` can
 * find the element drawn as "chat_image_<id>". The clipboard is then reset to empty text, so an
 * image flavour that appears later can only come from the action under test. `copiedWidth` waits
 * for that image and reads its width. `holding` keeps a modifier key down for exactly one action.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;

import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import krw.mods.chimage.XInput;
import krw.mods.chimage.client.ChatImageRenderer;
import krw.mods.chimage.client.ClientImageReceiver;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageFullScreenScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ImageStartPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Clicking an image in chat: the full-screen viewer and its buttons, Shift and Ctrl, hover and remix. */
class ClickTest {
    /**
     * Id of the image sent in setup; every lookup of the drawn image, in chat or in the viewer, is
     * keyed on it.
     */
    private UUID id;

    @BeforeEach
    void sendImage() throws Exception {
        ChatUi.open();
        id = ChatUi.send(ChatUi.png("clicked.png", 160, 100, 0xFF4080C0), "");
        // Clearing to an empty string means `copiedWidth` cannot pass on an image left over from
        // an earlier test.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
    }

    @AfterEach
    void close() {
        // Reopens chat so a viewer or editor left open by a failed test does not carry over into
        // the next one.
        ChatUi.open();
    }

    private GuiGraphics.Drawn image() {
        return ChatUi.drawn("chat_image_" + id);
    }

    /**
     * Waits until the clipboard offers an image before reading it, because the check would
     * otherwise race the copy and find no image yet.
     */
    private static int copiedWidth() throws Exception {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        ChatUi.await(() -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor));
        return ((BufferedImage) clipboard.getData(DataFlavor.imageFlavor)).getWidth();
    }

    /**
     * The key is sent both as an AWT code and as a GLFW code. The release runs in `finally` so a
     * failing action cannot leave Shift or Ctrl held down for later tests.
     */
    private static void holding(int awtKey, int glfwKey, Runnable action) {
        XInput.key(awtKey, glfwKey, true);
        try {
            action.run();
        } finally {
            XInput.key(awtKey, glfwKey, false);
        }
    }

    @Test
    void clickOpensTheViewerWithMagnifierBackgroundCopySaveAndClose() throws Exception {
        ChatUi.click(image());
        assertTrue(ChatUi.screen() instanceof ImageFullScreenScreen);
        GuiGraphics.Drawn shown = image();
        // 160 is the width of the sent file, so the viewer draws the image at one drawn unit per
        // pixel.
        assertEquals(160, shown.x2() - shown.x1());

        // XInput is given twice the drawn coordinates plus 20, the same doubling PreviewTest uses,
        // so the press lands just inside the image's top-left corner. The label is checked while
        // the button is still down.
        XInput.moveTo(shown.x1() * 2 + 20, shown.y1() * 2 + 20);
        XInput.button(0, true);
        try {
            assertNotNull(ChatUi.drawn("Zoom: 2.5x"));
        } finally {
            XInput.button(0, false);
        }

        // Clicking the background toggle replaces the bg_on icon with bg_off.
        ChatUi.click(ChatUi.drawn("gui/bg_on.png"));
        assertNotNull(ChatUi.drawn("gui/bg_off.png"));

        ChatUi.click(ChatUi.drawn("gui/copy.png"));
        assertEquals(160, copiedWidth());

        // The old file is deleted first, so the wait below only passes on a file written by this
        // click.
        File saved = new File("test-images/viewer-saved.png").getAbsoluteFile();
        saved.delete();
        ChatUi.saveThroughDialog(() -> ChatUi.click(ChatUi.drawn("gui/save.png")), saved);
        // A non-empty length alone could match a half-written file, so the file must also decode
        // with ImageIO.
        ChatUi.await(() -> saved.length() > 0 && ImageIO.read(saved) != null);

        // (2, 2) is the screen's top-left corner, outside the 160-wide image, and clicking there
        // leaves the viewer for chat.
        ChatUi.click(2, 2, 0);
        assertTrue(ChatUi.screen() instanceof ChatScreen);
    }

    @Test
    void viewerRemixOpensTheEditorOnTheImage() {
        ChatUi.click(image());
        ChatUi.click(ChatUi.drawn("gui/remix.png"));
        assertTrue(ChatUi.screen() instanceof ImageEditorScreen);
        // `pendingImage` is read on the client thread; a width of 160 shows the editor holds the
        // clicked image, not a blank one.
        assertEquals(160, ChatUi.client(() -> ImageUploader.pendingImage.getWidth()));
    }

    @Test
    void shiftClickSavesAndCtrlClickCopies() throws Exception {
        GuiGraphics.Drawn at = image();
        File saved = new File("test-images/shift-saved.png").getAbsoluteFile();
        saved.delete();
        // Shift-click goes through the save dialog just as the viewer's save button does.
        ChatUi.saveThroughDialog(() -> holding(KeyEvent.VK_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT, () -> ChatUi.click(at)), saved);
        ChatUi.await(() -> saved.length() > 0 && ImageIO.read(saved) != null);

        holding(KeyEvent.VK_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL, () -> ChatUi.click(at));
        assertEquals(160, copiedWidth());
        ChatUi.awaitDrawn("Copied to clipboard!");
        // Ctrl-click copies without opening the viewer, so chat is still the screen afterwards.
        assertTrue(ChatUi.screen() instanceof ChatScreen);
    }

    @Test
    void anotherPlayersRepostOfTheSameBytesCopiesLikeTheFirstPost() throws Exception {
        // The stored bytes and their SHA-256 hex digest are reused, so the repost declares the
        // same content under a new id.
        byte[] data = Files.readAllBytes(new File("chimage_storage", id + ".png").toPath());
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        // A second player named "Other" is added on the server thread and removed in `finally`.
        ServerPlayer other = new ServerPlayer(HOST.server, new GameProfile(UUID.randomUUID(), "Other"));
        HOST.onServer(() -> HOST.server.m_6846_().placeNewPlayer(other));
        try {
            UUID repost = UUID.randomUUID();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ImageStartPacket(repost, data.length, 1, 160, 100, hash).encode(buf);
            // Only the start packet is delivered, with no data after it. The client is still
            // expected to get a texture for the repost, from the bytes already stored under the
            // same hash.
            NetworkManager.receiveFromPlayer(other, ImageNetworking.IMAGE_START_C2S, buf);
            HOST.onServer(() -> HOST.server.handleChat(other, "[Chimage:" + repost + "]"));
            ChatUi.await(() -> ClientImageReceiver.hasTexture(repost));
            GuiGraphics.Drawn at = ChatUi.drawn("chat_image_" + repost);
            holding(KeyEvent.VK_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL, () -> ChatUi.click(at));
            assertEquals(160, copiedWidth());
        } finally {
            HOST.onServer(() -> HOST.server.m_6846_().remove(other));
        }
    }

    @Test
    void shiftHoverShowsTheStatsAndTheRemixButtonOpensTheEditor() {
        GuiGraphics.Drawn at = image();
        // Two units inside the image's bottom-left corner.
        ChatUi.mouse(at.x1() + 2, at.y2() - 2);
        // A frame is drawn while Shift is held, so the tooltip for that frame is recorded in
        // `lastTooltip`.
        holding(KeyEvent.VK_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT, () -> ChatUi.frame());
        // Only the tooltip's first line is compared, with its § colour codes left in.
        assertEquals("§bResolution: §f160x100", ChatUi.client(() -> HOST.client.lastTooltip.get(0).getString()));

        GuiGraphics.Drawn remix = ChatUi.drawn("gui/remix.png");
        ChatUi.click(remix);
        assertTrue(ChatUi.screen() instanceof ImageEditorScreen);
        assertEquals(160, ChatUi.client(() -> ImageUploader.pendingImage.getWidth()));
    }

    @Test
    void hoverAndClickNearTheTopOfAnImageHitItAtHalfChatScale() throws Exception {
        // Sets the option to 0.5 before `image()` runs, so `at` is the rectangle drawn at the new
        // value.
        HOST.onClient(() -> HOST.client.f_91066_.m_232102_().m_231514_(0.5));
        GuiGraphics.Drawn at = image();
        // Clearing the field first proves that the frame below set it, not an earlier one.
        HOST.onClient(() -> ChatImageRenderer.lastHoveredImage = null);
        // One unit inside the image's top-left corner, the edge this test is about.
        ChatUi.mouse(at.x1() + 1, at.y1() + 1);
        ChatUi.frame();
        assertNotNull(ChatImageRenderer.lastHoveredImage);
        ChatUi.click(at.x1() + 1, at.y1() + 1, 0);
        assertTrue(ChatUi.screen() instanceof ImageFullScreenScreen);
    }
}
