package net.minecraft.nbt;

import java.io.DataOutput;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    public static final TagType<EndTag> TYPE = new TagType<>(TAG_END, "End", (in, depth) -> INSTANCE);

    private EndTag() {}

    @Override
    public TagType<EndTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) {
    }
}
