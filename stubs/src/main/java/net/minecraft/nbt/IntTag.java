package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record IntTag(int value) implements NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(TAG_INT, "Int", (in, depth) -> new IntTag(in.readInt()));

    @Override
    public TagType<IntTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public Number box() {
        return value;
    }
}
