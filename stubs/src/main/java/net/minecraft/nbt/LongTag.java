package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record LongTag(long value) implements NumericTag {
    public static final TagType<LongTag> TYPE = new TagType<>(TAG_LONG, "Long", (in, depth) -> new LongTag(in.readLong()));

    @Override
    public TagType<LongTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public Number box() {
        return value;
    }
}
