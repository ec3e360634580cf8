package krw.mods.chimage.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

// Asks the server to send the image with the given id
public class ImageRequestPacket {
    public final UUID imageId;

    public ImageRequestPacket(UUID imageId) {
        this.imageId = imageId;
    }

    /**
     * Only the id is sent; the server answers through ServerImageProcessor.handleRequest.
     */
    public ImageRequestPacket(FriendlyByteBuf buf) {
        this.imageId = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(imageId);
    }
}
