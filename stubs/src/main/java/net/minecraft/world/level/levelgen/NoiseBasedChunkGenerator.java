package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** Walks the column down: solid where density is above zero, else the fluid below sea level, else air. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings n = s.noiseSettings().clampToHeightAccessor(level);
        DensityFunction density = random.router().finalDensity();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = n.minY() + n.height() - 1; y >= n.minY(); y--) {
            BlockState at = density.compute(x, y, z) > 0 ? s.defaultBlock() : y < s.seaLevel() ? s.defaultFluid() : air;
            if (type.isOpaque().test(at)) return y + 1;
        }
        return n.minY();
    }
}
