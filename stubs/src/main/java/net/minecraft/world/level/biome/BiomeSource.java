package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public abstract class BiomeSource {
    private final Registry<Biome> registry;

    protected BiomeSource(Registry<Biome> registry) {
        this.registry = registry;
    }

    /** The registry this source's biomes are in. */
    public Registry<Biome> registry() {
        return registry;
    }

    /** Every biome this source can give. */
    public abstract Set<Holder<Biome>> possibleBiomes();

    /** The biome at quart coordinates, chosen from the climate there. */
    public abstract Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler climate);

    public BiomeResolver createResolver(Climate.Sampler climate) {
        return (x, y, z) -> getNoiseBiome(x, y, z, climate);
    }
}
