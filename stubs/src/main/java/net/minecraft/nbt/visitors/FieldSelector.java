package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record FieldSelector(TagType<?> type, String name) {
}
