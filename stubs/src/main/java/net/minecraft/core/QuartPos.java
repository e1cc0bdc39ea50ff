package net.minecraft.core;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class QuartPos {
    // A quart is a 4 by 4 by 4 block cube, the grain biomes are stored at.
    public static final int BITS = 2;
    public static final int SIZE = 1 << BITS;

    private QuartPos() {}

    public static int fromBlock(int block) {
        return block >> BITS;
    }

    public static int toBlock(int quart) {
        return quart << BITS;
    }
}
