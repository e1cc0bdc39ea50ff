package net.minecraft.world.level.biome;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** Stand-in for the game (Minecraft): the stand-in overworld's biomes, picked from temperature, vegetation and ground height. */
public final class OverworldBiomeSource extends BiomeSource {
    private final int seaLevel;
    private final Holder<Biome> ocean, frozenOcean, plains, forest, taiga, snowyPlains, jungle, savanna, desert, stonyPeaks, jaggedPeaks;
    private final Set<Holder<Biome>> possible;

    /** Registers the biomes into the registry if it lacks them. */
    public OverworldBiomeSource(Registry<Biome> registry, int seaLevel) {
        super(registry);
        Biomes.bootstrap(registry);
        this.seaLevel = seaLevel;
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        all.add(ocean = holder(Biomes.OCEAN));
        all.add(frozenOcean = holder(Biomes.FROZEN_OCEAN));
        all.add(plains = holder(Biomes.PLAINS));
        all.add(forest = holder(Biomes.FOREST));
        all.add(taiga = holder(Biomes.TAIGA));
        all.add(snowyPlains = holder(Biomes.SNOWY_PLAINS));
        all.add(jungle = holder(Biomes.JUNGLE));
        all.add(savanna = holder(Biomes.SAVANNA));
        all.add(desert = holder(Biomes.DESERT));
        all.add(stonyPeaks = holder(Biomes.STONY_PEAKS));
        all.add(jaggedPeaks = holder(Biomes.JAGGED_PEAKS));
        // In a fixed order, so biome indices are the same every run.
        this.possible = Collections.unmodifiableSet(all);
    }

    private Holder<Biome> holder(ResourceKey<Biome> key) {
        return registry().wrapAsHolder(registry().getValue(key));
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return possible;
    }

    /** The same at every height of a column. */
    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler climate) {
        Climate.TargetPoint p = climate.sample(qx, qy, qz);
        double t = p.temperature(), v = p.vegetation(), h = p.surface();
        if (h < seaLevel - 1) return t < -0.45 ? frozenOcean : ocean;
        if (h > 165) return t < 0 ? jaggedPeaks : stonyPeaks;
        if (t < -0.45) return snowyPlains;
        if (t < -0.15) return taiga;
        if (t < 0.4) return v < -0.05 ? plains : forest;
        return v < -0.2 ? desert : v < 0.25 ? savanna : jungle;
    }
}
