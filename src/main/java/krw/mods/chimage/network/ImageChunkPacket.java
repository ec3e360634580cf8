/*
 * Holds one slice of image bytes tagged with the image id and a chunk index, so the receiver can
 * match slices sent between start and end packets for the same id; the decoder reads id, index and
 * data in encode's order.
 */
package krw.mods.chimage.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

// Carries a single chunk of image data between client and server
public class ImageChunkPacket {
    public final UUID imageId;
    public final int chunkIndex;
    public final byte[] data;

    public ImageChunkPacket(UUID imageId, int chunkIndex, byte[] data) {
        this.imageId = imageId;
        this.chunkIndex = chunkIndex;
        this.data = data;
    }

    public ImageChunkPacket(FriendlyByteBuf buf) {
        this.imageId = buf.m_130259_();
        this.chunkIndex = buf.readInt();
        this.data = buf.m_130052_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(imageId);
        buf.writeInt(chunkIndex);
        buf.m_130087_(data);
    }
}
