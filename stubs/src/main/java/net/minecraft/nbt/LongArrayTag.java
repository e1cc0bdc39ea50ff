package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record LongArrayTag(long[] value) implements Tag {
    public static final TagType<LongArrayTag> TYPE = new TagType<>(TAG_LONG_ARRAY, "Long[]", (in, depth) -> {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative array length " + n);
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = in.readLong();
        return new LongArrayTag(a);
    });

    @Override
    public TagType<LongArrayTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }

    // Arrays compare by content, unlike a record's default.
    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && java.util.Arrays.equals(value, t.value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
