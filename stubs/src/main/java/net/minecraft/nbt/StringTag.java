package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>(TAG_STRING, "String", (in, depth) -> new StringTag(in.readUTF()));

    @Override
    public TagType<StringTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }
}
