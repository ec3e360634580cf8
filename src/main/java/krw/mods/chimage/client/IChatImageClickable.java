/*
 * Gives the image UUID at a mouse position in chat.
 */
package krw.mods.chimage.client;

import java.util.UUID;

public interface IChatImageClickable {
    UUID getClickedImage(double mouseX, double mouseY);
}
