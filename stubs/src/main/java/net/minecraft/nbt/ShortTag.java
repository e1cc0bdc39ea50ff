package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record ShortTag(short value) implements NumericTag {
    public static final TagType<ShortTag> TYPE = new TagType<>(TAG_SHORT, "Short", (in, depth) -> new ShortTag(in.readShort()));

    @Override
    public TagType<ShortTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public Number box() {
        return value;
    }
}
