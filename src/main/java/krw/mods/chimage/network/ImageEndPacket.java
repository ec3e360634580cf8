/*
 * Carries only the image id, marking that no more chunks follow for that transfer in either
 * direction.
 */
package krw.mods.chimage.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

// Signals the end of an image transfer
public class ImageEndPacket {
    public final UUID imageId;

    public ImageEndPacket(UUID imageId) {
        this.imageId = imageId;
    }

    public ImageEndPacket(FriendlyByteBuf buf) {
        this.imageId = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(imageId);
    }
}
