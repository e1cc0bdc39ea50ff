package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record ByteArrayTag(byte[] value) implements Tag {
    public static final TagType<ByteArrayTag> TYPE = new TagType<>(TAG_BYTE_ARRAY, "Byte[]", (in, depth) -> {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative array length " + n);
        byte[] a = new byte[n];
        for (int i = 0; i < n; i++) a[i] = in.readByte();
        return new ByteArrayTag(a);
    });

    @Override
    public TagType<ByteArrayTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (byte v : value) out.writeByte(v);
    }

    // Arrays compare by content, unlike a record's default.
    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && java.util.Arrays.equals(value, t.value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
