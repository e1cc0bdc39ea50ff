package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public abstract class BiomeSource {
    /** Every biome this source can give. */
    public abstract Set<Holder<Biome>> possibleBiomes();

    /** The biome at quart coordinates, chosen from the climate there. */
    public abstract Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler climate);

    public BiomeResolver createResolver(Climate.Sampler climate) {
        return (x, y, z) -> getNoiseBiome(x, y, z, climate);
    }
}
