package net.minecraft.world.level.biome;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BiomeResolver {
}
