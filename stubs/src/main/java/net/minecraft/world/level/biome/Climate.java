package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Climate {
    private Climate() {}

    /** The climate at a point. */
    public record TargetPoint(double temperature, double vegetation) {}

    /** Reads the climate functions at the middle-bottom corner of a quart. */
    public record Sampler(DensityFunction temperature, DensityFunction vegetation) {
        public TargetPoint sample(int qx, int qy, int qz) {
            int x = QuartPos.toBlock(qx), y = QuartPos.toBlock(qy), z = QuartPos.toBlock(qz);
            return new TargetPoint(temperature.compute(x, y, z), vegetation.compute(x, y, z));
        }
    }
}
