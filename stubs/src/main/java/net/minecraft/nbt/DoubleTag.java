package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record DoubleTag(double value) implements NumericTag {
    public static final TagType<DoubleTag> TYPE = new TagType<>(TAG_DOUBLE, "Double", (in, depth) -> new DoubleTag(in.readDouble()));

    @Override
    public TagType<DoubleTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public Number box() {
        return value;
    }
}
