package net.minecraft.world.level.levelgen.material;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class MaterialRuleContext {
    private final MaterialSystem materials;
    private final RandomState random;
    private final DensityVolume volume;
    private final DensitySamplerSet samplers;
    private final Function<BlockPos, Holder<Biome>> biomes;
    private final WorldGenerationContext context;
    private final Set<Holder<Biome>> possibleBiomes;
    private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
    // The column being asked about, and the block in it.
    private int slopeX, slopeZ, depth, aboveBottom, waterHeight;

    // Not public: the game makes these for its own material pass (the mod opens it with an invoker).
    MaterialRuleContext(MaterialSystem materials, RandomState random, DensityVolume volume, DensitySamplerSet samplers,
                        Function<BlockPos, Holder<Biome>> biomes, WorldGenerationContext context, Set<Holder<Biome>> possibleBiomes) {
        this.materials = materials;
        this.random = random;
        this.volume = volume;
        this.samplers = samplers;
        this.biomes = biomes;
        this.context = context;
        this.possibleBiomes = possibleBiomes;
    }

    /** Moves to a column, with the ground's rise across it on each axis. */
    void updateXZ(int x, int z, int slopeX, int slopeZ) {
        at.set(x, at.getY(), z);
        this.slopeX = slopeX;
        this.slopeZ = slopeZ;
    }

    /** Moves to a block in the column: its depth under the ground (1 the top block), height over the world's bottom, the water's top (Integer.MIN_VALUE for none) and y. */
    void updateY(int depth, int aboveBottom, int waterHeight, int y) {
        at.set(at.getX(), y, at.getZ());
        this.depth = depth;
        this.aboveBottom = aboveBottom;
        this.waterHeight = waterHeight;
    }

    public MaterialSystem materials() {
        return materials;
    }

    public BlockPos pos() {
        return at;
    }

    public Holder<Biome> biome() {
        return biomes.apply(at);
    }

    public int slopeX() {
        return slopeX;
    }

    public int slopeZ() {
        return slopeZ;
    }

    public int depth() {
        return depth;
    }

    public int aboveBottom() {
        return aboveBottom;
    }

    public int waterHeight() {
        return waterHeight;
    }
}
