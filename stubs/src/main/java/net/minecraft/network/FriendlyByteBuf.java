/*
 * Wraps a netty ByteBuf and forwards only a few calls to it. The game's FriendlyByteBuf extends
 * ByteBuf itself, so any other ByteBuf call here must go through source().
 */
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;

import net.minecraft.resources.Identifier;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** The wrapped netty buffer. */
    public ByteBuf source() {
        return source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The game reports an over-long string with netty's EncoderException, but this stub throws
        // IllegalArgumentException instead.
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("String too big (" + s.length() + " > " + MAX_STRING_LENGTH + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        int n = readVarInt();
        // Decoding faults here and in the array reads below surface as IllegalStateException,
        // where the game throws netty's DecoderException.
        if (n < 0 || n > MAX_STRING_LENGTH * 3) throw new IllegalStateException("String too big (" + n + " bytes)");
        if (n > source.readableBytes()) throw new IllegalStateException("String longer than the buffer (" + n + " bytes)");
        String s = source.toString(source.readerIndex(), n, StandardCharsets.UTF_8);
        source.skipBytes(n);
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalStateException("String too big (" + s.length() + " chars)");
        return s;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        source.writeBytes(data);
        return this;
    }

    public byte[] readByteArray(int most) {
        int n = readVarInt();
        if (n < 0 || n > most) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + most);
        if (n > source.readableBytes()) throw new IllegalStateException("ByteArray longer than the buffer (" + n + " bytes)");
        byte[] data = new byte[n];
        source.readBytes(data);
        return data;
    }

    public FriendlyByteBuf writeLongArray(long[] data) {
        writeVarInt(data.length);
        for (long v : data) source.writeLong(v);
        return this;
    }

    public long[] readLongArray() {
        int n = readVarInt();
        // Each long takes 8 bytes, so a count beyond what is left can't be honest.
        if (n < 0 || n > source.readableBytes() / 8) throw new IllegalStateException("LongArray with size " + n + " is bigger than the buffer");
        long[] data = new long[n];
        for (int i = 0; i < n; i++) data[i] = source.readLong();
        return data;
    }

    public FriendlyByteBuf writeVarIntArray(int[] data) {
        writeVarInt(data.length);
        for (int v : data) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() {
        int n = readVarInt();
        // Each VarInt takes at least one byte.
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than the buffer");
        int[] data = new int[n];
        for (int i = 0; i < n; i++) data[i] = readVarInt();
        return data;
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeInt(int v) {
        source.writeInt(v);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long v) {
        source.writeLong(v);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf skipBytes(int n) {
        source.skipBytes(n);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    public boolean release() {
        return source.release();
    }
}
