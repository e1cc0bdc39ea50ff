package net.minecraft.nbt;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface NumericTag extends Tag {
    Number box();
}
