/*
 * Checks the warning tooltip on two chat option sliders, and what leaving the chat screen does to
 * GIF playback and to the pending attachment. Each test starts and ends with a freshly opened chat
 * and hover playback turned on. The GIF test starts a shown GIF by clicking it and expects the
 * play icon back once the chat is closed and reopened. The attachment test walks four cases.
 * Opening the full-screen viewer or the editor keeps the attachment. Escape keeps it while
 * clearing on close is off. Closing after the editor drops it when clearing is on.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatOptionsScreen;
import net.minecraft.network.chat.Component;

/** The chat options sliders' warning, and what closing the chat screen does to GIFs and the attachment. */
class ChatScreenCloseAndOptionsTest {
    @BeforeEach
    @AfterEach
    void openChat() {
        ChatUi.open();
        // playGifsOnHover is not among the options that open resets, so it is put back here.
        HOST.onClient(() -> ClientConfig.playGifsOnHover = true);
    }

    @Test
    void chatScaleAndLineSpacingSlidersWarnOnHover() {
        // Opens the game's chat options screen with no parent screen.
        HOST.onClient(() -> HOST.client.m_91152_(new ChatOptionsScreen(null)));
        int w = ChatUi.screen().f_96543_;
        // Both points share one row, 80 GUI pixels either side of the centre: on a 400-wide screen
        // they are x 120 and x 280.
        int y = ChatUi.screen().f_96544_ / 6 + 10;
        for (int x : new int[] {w / 2 - 80, w / 2 + 80}) {
            ChatUi.mouse(x, y);
            ChatUi.frame();
            List<Component> tooltip = ChatUi.client(() -> HOST.client.lastTooltip);
            // An empty tooltip is mapped to null, so a missing warning fails the assertion instead
            // of throwing.
            assertEquals("§cWarning: Changing this may break Chimage rendering!", tooltip.isEmpty() ? null : tooltip.get(0).getString());
        }
        // Near the top centre, away from both sliders, no tooltip may show.
        ChatUi.mouse(w / 2, 2);
        ChatUi.frame();
        assertTrue(ChatUi.client(() -> HOST.client.lastTooltip.isEmpty()));
    }

    @Test
    void closingPausesGifs() throws Exception {
        // send reopens the chat, which turns autoplay back on, so both playback options are
        // switched off after it.
        UUID id = ChatUi.send(ChatUi.gif("paused.gif"), "");
        HOST.onClient(() -> {
            ClientConfig.autoplayGifs = false;
            ClientConfig.playGifsOnHover = false;
        });
        GuiGraphics.Drawn image = ChatUi.drawn("chat_image_" + id);
        // Clicks 4 pixels in from the image's bottom-left corner. Afterwards no play icon is drawn
        // over the image.
        ChatUi.click(image.x1() + 4, image.y2() - 4, 0);
        assertFalse(ChatUi.drawnOn("gui/play.png", image));
        // Escape closes the chat. Reopening sets autoplay true again, so the options are switched
        // off once more before checking that the play icon is back.
        ChatUi.key(GLFW.GLFW_KEY_ESCAPE);
        ChatUi.open();
        HOST.onClient(() -> {
            ClientConfig.autoplayGifs = false;
            ClientConfig.playGifsOnHover = false;
        });
        assertTrue(ChatUi.drawnOn("gui/play.png", image));
    }

    @Test
    void closingDropsTheAttachmentOnlyWhenSetAndNotForTheEditorOrViewer() throws Exception {
        // The shown image is 60 wide and the attachment 40, so the editor's width later tells
        // which one it holds.
        UUID id = ChatUi.send(ChatUi.png("shown.png", 60, 30, 0xFF3366AA), "");
        ChatUi.attach(ChatUi.png("kept.png", 40, 20, 0xFF222222));
        HOST.onClient(() -> ClientConfig.clearAttachmentOnClose = true);
        GuiGraphics.Drawn image = ChatUi.drawn("chat_image_" + id);
        // With clearing on close set, clicking the shown image opens the full-screen viewer and
        // the attachment stays.
        ChatUi.click(image.x1() + 4, image.y2() - 4, 0);
        assertTrue(ChatUi.screen() instanceof krw.mods.chimage.client.ImageFullScreenScreen);
        assertTrue(ChatUi.client(ImageUploader::hasPendingImage));
        ChatUi.open();
        HOST.onClient(() -> ClientConfig.clearAttachmentOnClose = true);
        // The previous open cleared the attachment, so the 60-wide pending image can only be the
        // remixed shown image.
        HOST.onClient(() -> ImageUploader.remixImage(id, HOST.client.f_91080_));
        assertTrue(ChatUi.screen() instanceof ImageEditorScreen);
        assertEquals(60, ChatUi.client(() -> ImageUploader.pendingImage.getWidth()));

        ChatUi.open();
        ChatUi.attach(ChatUi.png("kept.png", 40, 20, 0xFF222222));
        // open reset clearing on close to false, so Escape keeps the attachment.
        ChatUi.key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(ChatUi.client(ImageUploader::hasPendingImage));

        ChatUi.open();
        ChatUi.attach(ChatUi.png("kept.png", 40, 20, 0xFF222222));
        HOST.onClient(() -> ClientConfig.clearAttachmentOnClose = true);
        // Clicks the pen icon drawn in the chat screen, which opens the editor while the
        // attachment stays pending.
        ChatUi.click(ChatUi.drawn("gui/pen.png"));
        assertTrue(ChatUi.screen() instanceof ImageEditorScreen);
        assertTrue(ChatUi.client(ImageUploader::hasPendingImage));
        // After two Escape presses no screen is open, and with clearing on close set the
        // attachment is gone.
        ChatUi.key(GLFW.GLFW_KEY_ESCAPE);
        ChatUi.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(ChatUi.screen());
        assertFalse(ChatUi.client(ImageUploader::hasPendingImage));
    }
}
