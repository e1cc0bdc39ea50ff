package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ChunkMap chunkMap, ChunkGenerator generator, RandomState randomState) {
        this.chunkMap = chunkMap;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }
}
