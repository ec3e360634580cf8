/*
 * Carries just the image id of an upload the server wants stopped; the client receiver passes that
 * id to ImageUploader.abortUpload.
 */
package krw.mods.chimage.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class ImageStopUploadPacket {
    public final UUID imageId;
    
    public ImageStopUploadPacket(UUID imageId) {
        this.imageId = imageId;
    }
    
    public ImageStopUploadPacket(FriendlyByteBuf buf) {
        this.imageId = buf.m_130259_();
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(imageId);
    }
}
