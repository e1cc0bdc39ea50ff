package net.minecraft.world.level;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record ChunkPos(int x, int z) {
    /** x in the low 32 bits, z in the high 32. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public long toLong() {
        return pack(x, z);
    }
}
