package net.minecraft.world.level.levelgen.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class MaterialSystem {
    private final BlockState defaultBlock;
    private final DensityFunction preliminarySurface;

    public MaterialSystem(BlockState defaultBlock, DensityFunction preliminarySurface) {
        this.defaultBlock = defaultBlock;
        this.preliminarySurface = preliminarySurface;
    }

    public BlockState defaultBlock() {
        return defaultBlock;
    }

    /** A rough ground height at each column, before caves and overhangs. */
    public DensityFunction preliminarySurfaceFunction() {
        return preliminarySurface;
    }
}
