package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface BiomeResolver {
    /** The biome at quart coordinates. */
    Holder<Biome> getNoiseBiome(int qx, int qy, int qz);
}
