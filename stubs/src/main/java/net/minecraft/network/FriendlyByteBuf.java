// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A byte buffer with the game's encodings: var-ints, length-prefixed UTF-8 and byte arrays, UUIDs. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** A copy of the readable bytes, with its own indexes. */
    public FriendlyByteBuf copy() {
        return new FriendlyByteBuf(source.copy());
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public byte readByte() {
        return source.readByte();
    }

    public void writeByte(int value) {
        source.writeByte(value);
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public void writeBoolean(boolean value) {
        source.writeBoolean(value);
    }

    public int readInt() {
        return source.readInt();
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public long readLong() {
        return source.readLong();
    }

    public void writeLong(long value) {
        source.writeLong(value);
    }

    public void readBytes(byte[] dest) {
        source.readBytes(dest);
    }

    public void writeBytes(byte[] data) {
        source.writeBytes(data);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] data) {
        writeVarInt(data.length);
        writeBytes(data);
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        int len = readVarInt();
        if (len > readableBytes()) throw new IllegalStateException("ByteArray with size " + len + " is bigger than the buffer");
        byte[] data = new byte[len];
        readBytes(data);
        return data;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Only the UTF-8 byte count is checked here, against 32767 * 3. The game's writeUtf also
        // rejects strings longer than 32767 characters, and it throws netty's EncoderException
        // rather than IllegalStateException.
        if (bytes.length > 32767 * 3) throw new IllegalStateException("String too big");
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int len = readVarInt();
        // Decoding failures in this stub throw IllegalStateException. The game's readUtf throws
        // netty's DecoderException instead.
        if (len > maxLength * 3 || len < 0) throw new IllegalStateException("The received encoded string buffer length is too long");
        byte[] bytes = new byte[len];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed");
        return s;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }
}
