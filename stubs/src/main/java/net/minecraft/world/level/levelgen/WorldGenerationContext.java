package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class WorldGenerationContext {
    private final int minY, height;

    /** The span both the generator and the level cover. */
    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = Math.max(level.getMinY(), generator.getMinY());
        this.height = Math.max(0, Math.min(level.getMinY() + level.getHeight(), generator.getMinY() + generator.getGenDepth()) - minY);
    }

    public int getMinGenY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }
}
