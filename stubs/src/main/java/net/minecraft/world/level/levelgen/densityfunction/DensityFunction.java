package net.minecraft.world.level.levelgen.densityfunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface DensityFunction {
    /** This function over the world's noises seeded from the seed; the sampler is immutable, so shared across threads. For terrain density, above zero is solid. */
    DensitySampler bind(long seed);
}
