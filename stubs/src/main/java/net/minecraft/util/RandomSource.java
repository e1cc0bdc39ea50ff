package net.minecraft.util;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface RandomSource {
}
