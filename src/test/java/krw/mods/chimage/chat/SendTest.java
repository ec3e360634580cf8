/*
 * Sends messages with Enter and checks the chat lines, the image tag and the stored file the
 * server produces. It covers the upload being held back while compressing or during the cooldown,
 * commands that pass through with an image attached, the image stripped when access is denied, and
 * how the server treats known, unknown and malformed tags in player and system messages. Each test
 * starts and ends with chat open, `hideImages` off, and earlier chat lines discarded.
 */
package krw.mods.chimage.chat;

import static krw.mods.chimage.chat.ChatUi.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ClientServerState;
import krw.mods.chimage.client.ImageUploader;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

/** Sending with Enter: the tag, the upload, the checks before it, and what the server makes of tags. */
class SendTest {
    @BeforeEach
    @AfterEach
    void openChat() {
        ChatUi.open();
        HOST.onClient(() -> ClientConfig.hideImages = false);
        // Reading the new lines here drops them, so each test's `newChatLines` holds only its own
        // output.
        HOST.newChatLines();
    }

    /**
     * Returns the string that the assertions treat as the image tag of the entry at index 0 of the
     * chat's `messages()`, read on the client thread.
     */
    private static String tag() {
        return ChatUi.client(() -> HOST.client.f_91065_.m_93076_().messages().get(0).content().m_7383_().m_131189_());
    }

    @Test
    void enterUploadsTheImageAndTheServerLinksIt() throws Exception {
        UUID id = ChatUi.send(ChatUi.png("sent.png", 30, 10, 0xFF123456), "hello there");
        // The visible line keeps a trailing space where the tag was removed from the text.
        assertEquals(List.of("<Tester> hello there "), HOST.newChatLines());
        assertTrue(tag().startsWith("chimage:" + id + ":"));
        // The tag is "chimage:<id>:" followed by fields ending in 1:0:0 for a plain image; a
        // spoiler sent later ends in 0:0:1.
        assertTrue(tag().endsWith(":1:0:0"), tag());
        assertTrue(new File("chimage_storage/" + id + ".png").isFile());

        // Marked as a spoiler; a player who hides images sees the server's notice instead.
        HOST.onClient(() -> ClientConfig.hideImages = true);
        ChatUi.attach(ChatUi.png("spoiler.png", 30, 10, 0xFF654321));
        HOST.onClient(() -> ImageUploader.isSpoiler = true);
        ChatUi.type("secret");
        ChatUi.enter();
        // A player who hides images sees the notice text instead of the image.
        assertEquals(List.of("<Tester> secret [Image attached via Chimage]"), HOST.newChatLines());
        HOST.onClient(() -> ClientConfig.hideImages = false);
        // The spoiler is sent again with images shown, so the tag itself can be read.
        ChatUi.open();
        ChatUi.attach(ChatUi.png("spoiler.png", 30, 10, 0xFF654321));
        HOST.onClient(() -> ImageUploader.isSpoiler = true);
        ChatUi.enter();
        assertTrue(tag().endsWith(":0:0:1"), tag());
    }

    @Test
    void enterWaitsForLoadingAndLetsOtherCommandsThrough() throws Exception {
        ChatUi.attach(ChatUi.png("held.png", 30, 10, 0xFF00AA00));
        // While compressing, Enter must not send anything: chat stays open and no line appears.
        HOST.onClient(() -> ImageUploader.isCompressing = true);
        ChatUi.type("wait");
        ChatUi.enter();
        assertTrue(ChatUi.screen() instanceof ChatScreen);
        assertEquals(List.of(), HOST.newChatLines());
        HOST.onClient(() -> ImageUploader.isCompressing = false);

        ChatUi.open();
        ChatUi.attach(ChatUi.png("held.png", 30, 10, 0xFF00AA00));
        // A command is executed even with an image attached, and the attachment is kept for the
        // next message.
        ChatUi.type("/chimage version");
        ChatUi.enter();
        assertTrue(HOST.newChatLines().get(0).startsWith("Chimage Version"));
        assertTrue(ChatUi.client(ImageUploader::hasPendingImage));
    }

    @Test
    void imageIsStrippedWithoutPermissionAndHeldBackDuringTheCooldown() throws Exception {
        File image = ChatUi.png("denied.png", 30, 10, 0xFFAA0000);
        ChatUi.attach(image);
        // NOONE is set only on the client's copy of the server state and is restored to EVERYONE
        // in `finally`.
        HOST.onClient(() -> ClientServerState.accessMode = AccessConfig.Mode.NOONE);
        try {
            ChatUi.type("no pictures");
            ChatUi.enter();
        } finally {
            HOST.onClient(() -> ClientServerState.accessMode = AccessConfig.Mode.EVERYONE);
        }
        // The red notice comes first, then the text, which is still sent without the image.
        assertEquals(List.of("§c[Chimage] You do not have permission to send images on this server. Image stripped from message.",
                "<Tester> no pictures"), HOST.newChatLines());
        assertFalse(ChatUi.client(ImageUploader::hasPendingImage));

        ChatUi.open();
        ChatUi.attach(image);
        // The player is at op level 0 for this part, and level 4 is restored in `finally`.
        HOST.server.m_6846_().setOpLevel(HOST.serverPlayer.m_36316_(), 0);
        try {
            // An upload stamped "now" puts this send inside the cooldown.
            HOST.onClient(() -> ImageUploader.lastUploadTime = System.currentTimeMillis());
            ChatUi.type("again");
            ChatUi.enter();
        } finally {
            HOST.server.m_6846_().setOpLevel(HOST.serverPlayer.m_36316_(), 4);
        }
        assertTrue(ChatUi.screen() instanceof ChatScreen);
        assertTrue(ChatUi.client(ImageUploader::hasPendingImage));
        assertEquals(List.of(), HOST.newChatLines());
        // Instead of sending, the screen draws a "Wait ..." message.
        assertTrue(ChatUi.frame().stream().anyMatch(d -> d.what().startsWith("Wait ")));
    }

    @Test
    void serverDropsTagsOfUnknownImagesAndLinksKnownOnesInSystemMessages() throws Exception {
        // A random id that no upload ever used.
        String unknown = "[Chimage:" + UUID.randomUUID() + "]";
        HOST.chat("look " + unknown);
        HOST.chat(unknown);
        // "look <tag>" reaches chat as "<Tester> look", and the message that was only a tag
        // produces no line at all.
        assertEquals(List.of("<Tester> look"), HOST.newChatLines());

        ChatUi.open();
        UUID id = ChatUi.send(ChatUi.png("system.png", 30, 10, 0xFF0000AA), "");
        HOST.newChatLines();
        HOST.onClient(() -> ClientConfig.hideImages = true);
        // A tag that holds no image id is left as the text it is.
        HOST.chat("see [Chimage:not-an-id]");
        // Three system messages, with `hideImages` on. A known id becomes the notice, an unknown
        // id is removed leaving "note", and a tag without an id stays as it was.
        for (String text : new String[] {"note [Chimage:" + id + "]", "note " + unknown, "note [Chimage:not-an-id]"}) {
            HOST.onServer(() -> HOST.server.m_6846_().m_240416_(Component.m_237113_(text), false));
        }
        // Drains pending work so all three system messages are in chat before the lines are read.
        HOST.drain();
        assertEquals(List.of("<Tester> see [Chimage:not-an-id]", "note [Image attached via Chimage]", "note", "note [Chimage:not-an-id]"),
                HOST.newChatLines());
    }
}
