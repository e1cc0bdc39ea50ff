package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ServerLevel extends Level {
    /** Where players respawn by default. */
    public record RespawnData(BlockPos pos) {
    }

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess, int minY, int height,
            int seaLevel, ServerChunkCache chunkSource, long seed, RespawnData respawnData) {
        super(dimension, registryAccess, minY, height, seaLevel);
        this.server = server;
        this.chunkSource = chunkSource;
        this.seed = seed;
        this.respawnData = respawnData;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * This stub returns the seed given to the constructor, while the game reads it from the
     * world's generation options.
     */
    public long getSeed() {
        return seed;
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(RespawnData respawnData) {
        this.respawnData = respawnData;
    }
}
