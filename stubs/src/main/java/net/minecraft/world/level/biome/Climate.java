package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Climate {
    private Climate() {}

    /** The climate at a point: temperature and vegetation about -1 to 1, and the rough ground height in blocks. */
    public record TargetPoint(double temperature, double vegetation, double surface) {}

    /** Reads the climate at the middle of a quart's column. */
    public record Sampler(DensitySampler temperature, DensitySampler vegetation, DensitySampler surface) {
        public TargetPoint sample(int qx, int qy, int qz) {
            int x = QuartPos.toBlock(qx) + 2, y = QuartPos.toBlock(qy), z = QuartPos.toBlock(qz) + 2;
            return new TargetPoint(temperature.sample(x, y, z), vegetation.sample(x, y, z), surface.sample(x, y, z));
        }
    }
}
