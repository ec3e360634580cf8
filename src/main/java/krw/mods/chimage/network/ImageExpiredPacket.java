package krw.mods.chimage.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

// Notifies the client that an image has expired on the server
public class ImageExpiredPacket {
    public final UUID imageId;

    public ImageExpiredPacket(UUID imageId) {
        this.imageId = imageId;
    }

    /**
     * Only the id is sent; the client acts on it in ClientImageReceiver.handleExpired.
     */
    public ImageExpiredPacket(FriendlyByteBuf buf) {
        this.imageId = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(imageId);
    }
}
