/*
 * Holds one version string, built either directly or from a FriendlyByteBuf, and written back to a
 * buffer by encode.
 */
package krw.mods.chimage.network;

import net.minecraft.network.FriendlyByteBuf;

public class VersionSyncPacket {
    public final String version;

    public VersionSyncPacket(String version) {
        this.version = version;
    }

    public VersionSyncPacket(FriendlyByteBuf buf) {
        this.version = buf.m_130136_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(this.version);
    }
}
