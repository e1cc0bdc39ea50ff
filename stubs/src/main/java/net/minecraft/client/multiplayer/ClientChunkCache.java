package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ClientChunkCache {
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(key(x, z));
    }

    /** The chunk the client holds there, or null. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.get(key(x, z));
    }

    public void replace(int x, int z, LevelChunk chunk) {
        chunks.put(key(x, z), chunk);
    }

    public void drop(int x, int z) {
        chunks.remove(key(x, z));
    }

    /** Lets go of every chunk the test picks, by chunk x and z. */
    public void dropIf(java.util.function.BiPredicate<Integer, Integer> test) {
        chunks.keySet().removeIf(k -> test.test((int) (k >> 32), (int) (long) k));
    }

    public int size() {
        return chunks.size();
    }
}
