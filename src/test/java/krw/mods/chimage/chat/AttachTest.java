/*
 * Drives the chat screen through each way of attaching an image and checks the pending upload by
 * its width. Each test image has its own width, so the width shows which file was attached. Every
 * test starts from a freshly opened chat with nothing attached, and the chat is reopened
 * afterwards to put the changed options back. Clipboard pastes hold Ctrl on the X display while V
 * goes to the screen, because the mod polls GLFW for key state itself. The URL test serves a PNG
 * and an HTML page from a local HTTP server.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.sun.net.httpserver.HttpServer;

import krw.mods.chimage.XInput;
import krw.mods.chimage.client.ImageUploader;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/** Attaching an image in the chat screen: paste, drop, the screenshot link, and a pasted URL. */
class AttachTest {
    @BeforeEach
    void openChat() {
        ChatUi.open();
    }

    @AfterEach
    void close() {
        ChatUi.open();
    }

    private static void paste(Transferable content) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
        // Ctrl is pressed for real so that the mod's GLFW polling sees it held. The finally block
        // releases it even when the key press throws; otherwise it would stay down for later
        // tests.
        XInput.key(KeyEvent.VK_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL, true);
        try {
            ChatUi.key(GLFW.GLFW_KEY_V);
        } finally {
            XInput.key(KeyEvent.VK_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL, false);
        }
    }

    private static int pendingWidth() {
        // Waits until an image is pending and compression has finished, so the width read
        // afterwards is that of the final pending image.
        ChatUi.await(() -> ImageUploader.hasPendingImage() && !ImageUploader.isCompressing);
        return ChatUi.client(() -> ImageUploader.pendingImage.getWidth());
    }

    @Test
    void ctrlVAttachesImageDataOrACopiedImageFile() throws Exception {
        // First case: the clipboard offers only decoded image data, a 21 by 7 green image.
        paste(offering(DataFlavor.imageFlavor, ImageIO.read(ChatUi.png("pasted-data.png", 21, 7, 0xFF00FF00))));
        assertEquals(21, pendingWidth());
        // The paste is used up by the attachment: nothing is inserted into the input text.
        assertEquals("", ChatUi.input());

        // Reopening clears the first attachment, so a width of 13 can only come from the pasted
        // file list.
        ChatUi.open();
        paste(offering(DataFlavor.javaFileListFlavor, List.of(ChatUi.png("pasted-file.png", 13, 5, 0xFF0000FF))));
        assertEquals(13, pendingWidth());
    }

    /** What a program copying one kind of data puts on the clipboard. */
    private static Transferable offering(DataFlavor flavor, Object data) {
        // Offers exactly one flavour, and getTransferData returns the same data for whatever
        // flavour is asked.
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {flavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return flavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return data;
            }
        };
    }

    @Test
    void droppedFileIsAttached() throws Exception {
        // Goes through the screen's file-drop handler and waits for the attachment.
        ChatUi.attach(ChatUi.png("dropped.png", 17, 9, 0xFFFF0000));
        assertEquals(17, pendingWidth());
    }

    @Test
    void screenshotMessageLinkAttachesTheScreenshot() throws Exception {
        File shot = ChatUi.png("screenshot.png", 19, 11, 0xFF808080);
        // Adds a chat message whose file name, when clicked, opens the screenshot's path.
        HOST.onClient(() -> HOST.client.f_91065_.m_93076_().m_93785_(Component.m_237110_("screenshot.success",
                Component.m_237113_(shot.getName()).m_130938_(s -> s.m_131142_(
                        new ClickEvent(ClickEvent.Action.OPEN_FILE, shot.getPath()))))));
        // The new chat lines must read as the screenshot message followed by the attach link.
        assertTrue(HOST.newChatLines().contains("Saved screenshot as screenshot.png\n[Attach to Chimage]"));
        // The link is the newest chat line, just above the input.
        ChatUi.click(10, 196, 0);
        // The 19-wide result proves that the clicked link attached the screenshot file.
        assertEquals(19, pendingWidth());
    }

    @Test
    void pastedUrlAfterBangFetchesTheImageOrThePagesImage() throws Exception {
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(ChatUi.png("served.png", 23, 3, 0xFFFFFF00).toPath());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The page holds no image data itself, only an og:image meta tag pointing at /img.png. The
        // second URL therefore passes only if the page is followed to its image.
        byte[] page = ("<html><head><meta property=\"og:image\" content=\"" + base + "/img.png\"></head></html>")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/img.png", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            // Each URL is pasted right after "look !". The expected input "look " shows that the
            // bang and the URL both leave the input once the fetch is taken up.
            for (String url : new String[] {base + "/img.png", base + "/page"}) {
                ChatUi.open();
                ChatUi.type("look !");
                paste(new StringSelection(url));
                assertEquals(23, pendingWidth());
                assertEquals("look ", ChatUi.input());
            }
        } finally {
            // stop(0) shuts the server down at once, and it runs even when an assertion fails.
            server.stop(0);
        }
    }
}
