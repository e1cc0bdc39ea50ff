package net.minecraft.world.level.levelgen.densityfunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface DensityFunction {
    /** The value at a block; for terrain density, above zero is solid. */
    double compute(int x, int y, int z);
}
