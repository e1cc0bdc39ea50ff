package net.minecraft.nbt.visitors;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class CollectFields {
}
