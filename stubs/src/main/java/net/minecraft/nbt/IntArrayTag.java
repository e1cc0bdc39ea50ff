package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record IntArrayTag(int[] value) implements Tag {
    public static final TagType<IntArrayTag> TYPE = new TagType<>(TAG_INT_ARRAY, "Int[]", (in, depth) -> {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative array length " + n);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = in.readInt();
        return new IntArrayTag(a);
    });

    @Override
    public TagType<IntArrayTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    // Arrays compare by content, unlike a record's default.
    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && java.util.Arrays.equals(value, t.value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
