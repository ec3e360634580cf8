/*
 * Announces an image transfer with its id, total byte size, chunk count, width, height and a hash
 * string; the receiver decodes these in encode's order, and later chunk and end packets refer back
 * to it by the same imageId.
 */
package krw.mods.chimage.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

// Signals the start of an image transfer, carrying size, chunk count, dimensions and hash
public class ImageStartPacket {
    public final UUID imageId;
    public final int totalSize;
    public final int totalChunks;
    public final int width;
    public final int height;
    public final String hash;

    public ImageStartPacket(UUID imageId, int totalSize, int totalChunks, int width, int height, String hash) {
        this.imageId = imageId;
        this.totalSize = totalSize;
        this.totalChunks = totalChunks;
        this.width = width;
        this.height = height;
        this.hash = hash;
    }

    public ImageStartPacket(FriendlyByteBuf buf) {
        this.imageId = buf.m_130259_();
        this.totalSize = buf.readInt();
        this.totalChunks = buf.readInt();
        this.width = buf.readInt();
        this.height = buf.readInt();
        // The hash is the last field on the wire, read with the same 32767 argument used for every
        // string in these packets.
        this.hash = buf.m_130136_(32767);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(imageId);
        buf.writeInt(totalSize);
        buf.writeInt(totalChunks);
        buf.writeInt(width);
        buf.writeInt(height);
        buf.m_130070_(hash);
    }
}
