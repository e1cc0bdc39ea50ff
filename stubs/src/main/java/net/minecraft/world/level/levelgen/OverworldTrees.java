package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the game (Minecraft): the stand-in overworld's trees, by the plot plan the mod's far
 * trees read: one chance of a tree per 4 by 4 plot, its spot, height and wood hashed from the seed
 * and the plot, its look from the biome's key.
 */
public final class OverworldTrees {
    /** Side of a tree plot in blocks. */
    public static final int GRID = 4;

    /** A biome's trees: per chunk's area, trunk heights, crown radius, form (0 round, 1 cone), crown share, and a second wood with its chance. */
    public record Kind(float perChunk, int low, int high, float radius, int form, float crown,
                       BlockState leaves, BlockState log, BlockState leaves2, BlockState log2, float share2) {
        float chance() {
            return Math.min(0.9f, perChunk * GRID * GRID / 256f);
        }
    }

    /** A placed tree: trunk at x, z, its height and whether it takes the second wood. */
    public record Tree(int x, int z, int height, boolean second) {}

    private OverworldTrees() {}

    /** The trees of the stand-in biomes; none for the rest. */
    public static Kind kind(Holder<Biome> biome) {
        String p = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        return switch (p) {
            case "forest" -> kind(10, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG, Blocks.BIRCH_LEAVES, Blocks.BIRCH_LOG, 0.2f);
            case "taiga" -> kind(10, 7, 12, 2.0f, 1, 0.75f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG, null, null, 0);
            case "snowy_plains" -> kind(0.1f, 7, 12, 2.0f, 1, 0.75f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG, null, null, 0);
            case "jungle" -> kind(25, 8, 24, 3.0f, 0, 0.4f, Blocks.JUNGLE_LEAVES, Blocks.JUNGLE_LOG, Blocks.OAK_LEAVES, Blocks.OAK_LOG, 0.2f);
            case "savanna" -> kind(1.2f, 5, 8, 3.0f, 0, 0.3f, Blocks.ACACIA_LEAVES, Blocks.ACACIA_LOG, null, null, 0);
            case "plains" -> kind(0.05f, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG, null, null, 0);
            default -> null;
        };
    }

    private static Kind kind(float perChunk, int low, int high, float radius, int form, float crown, Block leaves, Block log,
                             Block leaves2, Block log2, float share2) {
        BlockState l = leaves.defaultBlockState(), w = log.defaultBlockState();
        return new Kind(perChunk, low, high, radius, form, crown, l, w,
                leaves2 == null ? l : leaves2.defaultBlockState(), log2 == null ? w : log2.defaultBlockState(), share2);
    }

    /** The tree of plot gx, gz, or null when it has none. */
    public static Tree tree(long seed, int gx, int gz, Kind k) {
        if (k == null || k.perChunk() <= 0 || hash(seed, gx, gz, 1) >= k.chance()) return null;
        int x = gx * GRID + (int) (hash(seed, gx, gz, 2) * GRID);
        int z = gz * GRID + (int) (hash(seed, gx, gz, 3) * GRID);
        int h = k.low() + (int) (hash(seed, gx, gz, 4) * (k.high() - k.low() + 1));
        return new Tree(x, z, h, hash(seed, gx, gz, 5) < k.share2());
    }

    /** The leaves' span [lo, hi) over a column dx, dz from the trunk of a tree topped at top, or null off the crown. */
    public static int[] crown(Kind k, int height, int top, int dx, int dz) {
        int depth = Math.max(2, Math.round(height * k.crown()));
        float r = k.radius() + 0.3f, d = (float) Math.sqrt(dx * dx + dz * dz);
        if (d > r) return null;
        if (k.form() == 1) return new int[] { top - depth, top - Math.round(d / r * depth) };
        float cy = top - depth * 0.45f, cr = Math.max(1f, depth * 0.55f);
        float v = cr * (float) Math.sqrt(Math.max(0, 1 - d / r * (d / r)));
        return new int[] { Math.round(cy - v), Math.round(cy + v) + 1 };
    }

    /** A value in [0, 1) from the seed, a plot and a salt. */
    static float hash(long seed, int gx, int gz, int salt) {
        long z = seed ^ gx * 0x9E3779B97F4A7C15L ^ gz * 0xC2B2AE3D27D4EB4FL ^ salt * 1609587929392839161L;
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (z >>> 40) / (float) (1 << 24);
    }
}
