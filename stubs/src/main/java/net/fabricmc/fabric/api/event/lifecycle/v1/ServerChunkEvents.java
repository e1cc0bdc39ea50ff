package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public final class ServerChunkEvents {
    private ServerChunkEvents() {}

    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(ls -> (level, chunk) -> {
        for (Unload l : ls) l.onChunkUnload(level, chunk);
    });

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }
}
