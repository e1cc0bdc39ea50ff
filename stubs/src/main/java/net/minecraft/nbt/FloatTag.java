package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record FloatTag(float value) implements NumericTag {
    public static final TagType<FloatTag> TYPE = new TagType<>(TAG_FLOAT, "Float", (in, depth) -> new FloatTag(in.readFloat()));

    @Override
    public TagType<FloatTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public Number box() {
        return value;
    }
}
