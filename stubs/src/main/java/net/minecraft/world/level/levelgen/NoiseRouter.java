package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record NoiseRouter(DensityFunction finalDensity, DensityFunction preliminarySurfaceLevel,
                          DensityFunction temperature, DensityFunction vegetation) {
}
