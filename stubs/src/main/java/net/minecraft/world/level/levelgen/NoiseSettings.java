package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record NoiseSettings(int minY, int height) {
    /** The part of these settings' span that lies inside the level's. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int lo = Math.max(minY, level.getMinY());
        int hi = Math.min(minY + height, level.getMinY() + level.getHeight());
        return new NoiseSettings(lo, Math.max(0, hi - lo));
    }
}
