package net.minecraft.client.color.block;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class BlockTintSources {
    // Biome samplers answer these when there is no world to sample.
    private static final BlockTintSource GRASS = state -> 0x8DB360;
    private static final BlockTintSource FOLIAGE = state -> 0x5FA83A;
    private static final BlockTintSource WATER = state -> 0x4270D8;

    private BlockTintSources() {
    }

    public static BlockTintSource grass() {
        return GRASS;
    }

    public static BlockTintSource foliage() {
        return FOLIAGE;
    }

    public static BlockTintSource water() {
        return WATER;
    }
}
