package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minY, int height, int seaLevel) {
        super(dimension, registryAccess, minY, height, seaLevel);
    }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** The chunk the client holds there (as the server sent it), or null. */
    @Override
    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }
}
