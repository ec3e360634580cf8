/*
 * Checks how images appear in chat: their position below the message or beside the name, spoilers
 * that unblur only when clicked, GIF playback on hover or click, the loading, Load Image and
 * Expired states, and recall with the up arrow, which leaves out the image tag. Each test starts
 * and ends with chat open and `playGifsOnHover` on. `lines()` returns the chat's lines as strings,
 * read on the client thread.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ImageUploader;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;

/** Images shown in chat under their messages, in each state, and the history the chat keeps. */
class ShowTest {
    @BeforeEach
    @AfterEach
    void openChat() {
        ChatUi.open();
        HOST.onClient(() -> ClientConfig.playGifsOnHover = true);
    }

    private static List<String> lines() {
        return ChatUi.client(() -> HOST.client.f_91065_.m_93076_().lines());
    }

    @Test
    void imageTakesBlankLinesUnderItsMessageBesideTheNameWhenInline() throws Exception {
        UUID id = ChatUi.send(ChatUi.png("shown.png", 64, 32, 0xFF00FFFF), "under");
        // Every line before the message's own line is empty; these are the blank lines kept for
        // the image.
        int text = lines().indexOf("<Tester> under ");
        assertTrue(text > 0 && lines().subList(0, text).stream().allMatch(String::isEmpty), lines().toString());
        GuiGraphics.Drawn image = ChatUi.drawn("chat_image_" + id);
        // The 64x32 file is drawn 32 wide.
        assertEquals(32, image.x2() - image.x1());
        // Below the message's line (the chat's bottom line ends 40 above the screen's bottom)
        assertTrue(image.y1() >= 200 - text * 9 && image.y2() <= 200, image.toString());
        // 6 is the left x where a non-inline image starts.
        assertEquals(6, image.x1());

        HOST.onClient(() -> ClientConfig.renderImagesInline = true);
        UUID inline = ChatUi.send(ChatUi.png("inline.png", 64, 32, 0xFFFF00FF), "beside");
        int nameWidth = ChatUi.client(() -> HOST.client.f_91062_.m_92895_("<Tester> "));
        // Inline, the image starts after the width of "<Tester> " in the chat font.
        assertEquals(6 + nameWidth, ChatUi.drawn("chat_image_" + inline).x1());
    }

    @Test
    void spoilerStaysBlurredUntilClicked() throws Exception {
        ChatUi.attach(ChatUi.png("hidden.png", 64, 32, 0xFFFFFFFF));
        HOST.onClient(() -> ImageUploader.isSpoiler = true);
        ChatUi.enter();
        UUID id = ChatUi.lastImage();
        ChatUi.open();
        // With unblur on hover off, the 300 ms hover below must leave the spoiler blurred.
        HOST.onClient(() -> ClientConfig.unblurOnHover = false);
        ChatUi.awaitDrawn("chat_image_spoiler_" + id);
        GuiGraphics.Drawn blurred = ChatUi.drawn("chat_image_spoiler_" + id);
        ChatUi.mouse(blurred.x1() + 4, blurred.y1() + 12);
        ChatUi.sleep(300);
        assertNotNull(ChatUi.drawn("chat_image_spoiler_" + id));
        ChatUi.click(blurred.x1() + 4, blurred.y1() + 12, 0);
        // Waits until no frame draws the spoiler label, since unblurring may take several frames.
        ChatUi.await(() -> HOST.client.lastDrawn.stream().noneMatch(d -> d.what().contains("chat_image_spoiler_" + id)));
        assertNotNull(ChatUi.drawn("chat_image_" + id));
    }

    @Test
    void gifPlaysAsSetOnHoverOrWhenClicked() throws Exception {
        UUID id = ChatUi.send(ChatUi.gif("anim.gif"), "");
        ChatUi.awaitDrawn("chat_image_" + id);
        GuiGraphics.Drawn image = ChatUi.drawn("chat_image_" + id);
        // Before `autoplayGifs` is turned off, no play icon is drawn over the GIF.
        assertFalse(ChatUi.drawnOn("gui/play.png", image));
        HOST.onClient(() -> ClientConfig.autoplayGifs = false);
        assertTrue(ChatUi.drawnOn("gui/play.png", image));
        // With play on hover, moving over the image removes the play icon.
        ChatUi.mouse(image.x1() + 4, image.y2() - 4);
        assertFalse(ChatUi.drawnOn("gui/play.png", image));

        HOST.onClient(() -> ClientConfig.playGifsOnHover = false);
        assertTrue(ChatUi.drawnOn("gui/play.png", image));
        // With hover play off, only a click starts the GIF.
        ChatUi.click(image.x1() + 4, image.y2() - 4, 0);
        assertFalse(ChatUi.drawnOn("gui/play.png", image));
    }

    @Test
    void loadingThenLoadButtonWhenNotDownloadingThenExpired() {
        // The debug download makes the player see "Loading image" first, then the image.
        HOST.chat("/chimage debug download time 2");
        ChatUi.open();
        ChatUi.awaitDrawn("Loading image");
        UUID id = ChatUi.lastImage();
        ChatUi.awaitDrawn("chat_image_" + id);

        HOST.onClient(() -> ClientConfig.autoDownload = false);
        HOST.chat("/chimage debug download time 1");
        // A new empty chat screen is opened through `m_91152_`, so the Load Image button is drawn
        // fresh.
        HOST.onClient(() -> HOST.client.m_91152_(new ChatScreen("")));
        ChatUi.awaitDrawn("Load Image");
        ChatUi.click(ChatUi.drawn("Load Image"));
        // Clicking Load Image after the download has finished shows "Expired".
        ChatUi.awaitDrawn("Expired");
    }

    @Test
    void upArrowRecallsTheMessageWithoutItsImageTag() throws Exception {
        ChatUi.send(ChatUi.png("recalled.png", 8, 8, 0xFF000000), "recall me");
        // The up arrow recalls only the typed text, without the tag; the spoiler case below does
        // the same.
        ChatUi.key(GLFW.GLFW_KEY_UP);
        assertEquals("recall me", ChatUi.input());

        ChatUi.open();
        ChatUi.attach(ChatUi.png("recalled.png", 8, 8, 0xFF000000));
        HOST.onClient(() -> ImageUploader.isSpoiler = true);
        ChatUi.type("psst");
        ChatUi.enter();
        ChatUi.open();
        ChatUi.key(GLFW.GLFW_KEY_UP);
        assertEquals("psst", ChatUi.input());
    }
}
