/*
 * Carries one client preference key with a boolean value and an isGet flag; the value is encoded
 * even when isGet is true, and the decoder reads key, value, isGet in the same order encode writes
 * them.
 */
package krw.mods.chimage.network;

import net.minecraft.network.FriendlyByteBuf;

// Gets or sets a client preference by key
public class ClientConfigUpdatePacket {
    public final String key;
    public final boolean value;
    public final boolean isGet;

    public ClientConfigUpdatePacket(String key, boolean value, boolean isGet) {
        this.key = key;
        this.value = value;
        this.isGet = isGet;
    }

    public ClientConfigUpdatePacket(FriendlyByteBuf buf) {
        this.key = buf.m_130136_(32767);
        this.value = buf.readBoolean();
        this.isGet = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(key);
        buf.writeBoolean(value);
        buf.writeBoolean(isGet);
    }
}
