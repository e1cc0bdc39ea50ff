package net.cyrivio.farview;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

// Vanilla-like trees for the far terrain, placed from the biome alone: crown spans for the quads, voxel runs
// for near sections and a tree list. Every tree comes from the same hashed plot plan.
final class VanillaTrees {
    // Side of a tree plot in blocks.
    static final int GRID = 4;

    private VanillaTrees() {}

    record Kind(float perChunk,                  // trees inside the space of one chunk
                int low, int high,               // trunk heights in blocks
                float radius,                    // crown radius in blocks
                int form,                        // 0 = round, 1 = cone
                float crown,                     // share of the height the crown takes
                BlockState leaves, BlockState log, BlockState leaves2, BlockState log2, // main and second set
                float share2) {                  // chance of the second set

        Kind(float perChunk, int low, int high, float radius, int form, float crown,
             Block leaves, Block log) {
            // The second set repeats the main one with share 0. A hash is never below 0, so it is
            // never picked.
            this(perChunk, low, high, radius, form, crown, leaves.defaultBlockState(), log.defaultBlockState(),
                leaves.defaultBlockState(), log.defaultBlockState(), 0);
        }

        Kind with(Block leaves2, Block log2, float share2) {
            return new Kind(perChunk, low, high, radius, form, crown,
                leaves, log,
                leaves2.defaultBlockState(), log2.defaultBlockState(), share2);
        }

        /**
         * Expected trees per plot. A chunk holds 256 / (GRID * GRID) = 16 plots, so forest 10
         * gives 0.625, while jungle 25 would give 1.56 and is held at 0.9.
         */
        float chance() { return Math.min(0.9f, perChunk * GRID * GRID / 256f); }

        /**
         * Share of ground under some crown when trunks fall at random, 1 - exp(-density * pi *
         * r^2). For forest, 10 / 256 * pi * 6.25 = 0.77 gives a cover of 0.54.
         */
        float cover() { return (float) (1 - Math.exp(-perChunk / 256.0 * Math.PI * radius * radius)); }
    }

    static final Kind NONE = new Kind(0, 0, 0, 0, 0, 0, Blocks.OAK_LEAVES, Blocks.OAK_LOG);

    // Tree look per biome: by the key path first, then by biome tag, else none.
    static Kind kind(Holder<Biome> biome) {
        // A biome without a key gets the empty path and goes on to the tags. Only the path is
        // compared, so the namespace does not matter.
        String p = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        Kind k = switch (p) {
            case "forest" -> new Kind(10, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG)
                .with(Blocks.BIRCH_LEAVES, Blocks.BIRCH_LOG, 0.2f);
            case "flower_forest" -> new Kind(6, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG)
                .with(Blocks.BIRCH_LEAVES, Blocks.BIRCH_LOG, 0.3f);
            case "birch_forest" -> new Kind(10, 5, 7, 2.0f, 0, 0.5f, Blocks.BIRCH_LEAVES, Blocks.BIRCH_LOG);
            case "old_growth_birch_forest" -> new Kind(10, 9, 14, 2.5f, 0, 0.45f, Blocks.BIRCH_LEAVES, Blocks.BIRCH_LOG);
            case "dark_forest" -> new Kind(16, 6, 9, 3.5f, 0, 0.5f, Blocks.DARK_OAK_LEAVES, Blocks.DARK_OAK_LOG);
            case "pale_garden" -> new Kind(14, 6, 9, 3.5f, 0, 0.5f, Blocks.PALE_OAK_LEAVES, Blocks.PALE_OAK_LOG);
            case "taiga", "snowy_taiga" -> new Kind(10, 7, 12, 2.0f, 1, 0.75f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG);
            case "old_growth_pine_taiga" -> new Kind(10, 15, 25, 2.5f, 1, 0.45f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG);
            case "old_growth_spruce_taiga" -> new Kind(10, 15, 30, 2.5f, 1, 0.7f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG);
            case "grove" -> new Kind(8, 7, 12, 2.0f, 1, 0.75f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG);
            case "windswept_forest" -> new Kind(4, 6, 10, 2.0f, 1, 0.7f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG)
                .with(Blocks.OAK_LEAVES, Blocks.OAK_LOG, 0.4f);
            case "windswept_hills", "windswept_gravelly_hills" -> new Kind(0.3f, 6, 10, 2.0f, 1, 0.7f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG)
                .with(Blocks.OAK_LEAVES, Blocks.OAK_LOG, 0.5f);
            case "jungle" -> new Kind(25, 8, 24, 3.0f, 0, 0.4f, Blocks.JUNGLE_LEAVES, Blocks.JUNGLE_LOG)
                .with(Blocks.OAK_LEAVES, Blocks.OAK_LOG, 0.2f);
            case "bamboo_jungle" -> new Kind(12, 8, 20, 3.0f, 0, 0.4f, Blocks.JUNGLE_LEAVES, Blocks.JUNGLE_LOG);
            case "sparse_jungle" -> new Kind(3, 6, 12, 3.0f, 0, 0.45f, Blocks.JUNGLE_LEAVES, Blocks.JUNGLE_LOG);
            case "savanna" -> new Kind(1.2f, 5, 8, 3.0f, 0, 0.3f, Blocks.ACACIA_LEAVES, Blocks.ACACIA_LOG);
            case "savanna_plateau", "windswept_savanna" -> new Kind(2, 5, 8, 3.0f, 0, 0.3f, Blocks.ACACIA_LEAVES, Blocks.ACACIA_LOG);
            case "plains", "sunflower_plains" -> new Kind(0.05f, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG);
            case "meadow" -> new Kind(0.1f, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG)
                .with(Blocks.BIRCH_LEAVES, Blocks.BIRCH_LOG, 0.5f);
            case "cherry_grove" -> new Kind(6, 6, 9, 3.0f, 0, 0.5f, Blocks.CHERRY_LEAVES, Blocks.CHERRY_LOG);
            case "swamp" -> new Kind(2, 5, 8, 3.0f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG);
            case "mangrove_swamp" -> new Kind(20, 6, 10, 3.0f, 0, 0.55f, Blocks.MANGROVE_LEAVES, Blocks.MANGROVE_LOG);
            case "wooded_badlands" -> new Kind(5, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG);
            case "snowy_plains" -> new Kind(0.1f, 7, 12, 2.0f, 1, 0.75f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG);
            default -> null;
        };
        if (k != null) return k;
        if (biome.is(BiomeTags.IS_JUNGLE))  return new Kind(15, 8, 18, 3.0f, 0, 0.4f, Blocks.JUNGLE_LEAVES, Blocks.JUNGLE_LOG);
        if (biome.is(BiomeTags.IS_TAIGA))   return new Kind(8, 7, 12, 2.0f, 1, 0.75f, Blocks.SPRUCE_LEAVES, Blocks.SPRUCE_LOG);
        if (biome.is(BiomeTags.IS_FOREST))  return new Kind(8, 5, 7, 2.5f, 0, 0.55f, Blocks.OAK_LEAVES, Blocks.OAK_LOG);
        if (biome.is(BiomeTags.IS_SAVANNA)) return new Kind(1.5f, 5, 8, 3.0f, 0, 0.3f, Blocks.ACACIA_LEAVES, Blocks.ACACIA_LOG);
        return NONE;
    }

    // Value in [0, 1) from the seed, the coordinates and a salt, mixed with the splitmix64 finalizer.
    static float hash(long seed, int gx, int gz, int salt) {
        // Multiplication binds before XOR, so each coordinate and the salt are spread by their own
        // constant first.
        long z = seed ^ gx * 0x9E3779B97F4A7C15L ^ gz * 0xC2B2AE3D27D4EB4FL ^ salt * 1609587929392839161L;
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 24 bits fit a float mantissa exactly, so the result stays below 1 and never
        // rounds up to it.
        return (z >>> 40) / (float) (1 << 24);
    }

    // The tree of one plot as [x, z, height, second set ? 1 : 0], or null if the plot has none.
    private static int[] tree(long seed, int gx, int gz, Kind k) {
        // Salts 1 to 5 give each plot separate draws for presence, position, height and set. The
        // hash is below 1, so heights run from low to high inclusive.
        if (k.perChunk <= 0 || hash(seed, gx, gz, 1) >= k.chance()) return null;
        int x = gx * GRID + (int) (hash(seed, gx, gz, 2) * GRID);
        int z = gz * GRID + (int) (hash(seed, gx, gz, 3) * GRID);
        int h = k.low + (int) (hash(seed, gx, gz, 4) * (k.high - k.low + 1));
        return new int[]{x, z, h, hash(seed, gx, gz, 5) < k.share2 ? 1 : 0};
    }

    // Crown spans for the quads, one sample per scan cell of size step, written into the 16 slots of each
    // column from slot 9 on: crown bottom, crown top, leaves state, and optionally log state and trunk foot.
    static void crowns(int[] out, int n, int sx, int sz, int step, int[] ground, int[] biome, Kind[] kinds,
                       int sea, long seed) {
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            // Each column has 16 ints in out. Skipped cells keep whatever slots 9 to 13 held
            // before.
            int k = j * n + i, o = k * FarColumns.INTS;
            int x = sx + i * step, z = sz + j * step;
            Kind kd = kinds[biome[k]];
            // Nothing below sea level; coverage decides whether the cell is under a crown.
            if (kd.perChunk <= 0 || ground[k] < sea || hash(seed, x, z, 11) >= kd.cover()) continue;
            // These draws use block coordinates and salts 11 to 14, apart from the plot draws of
            // tree().
            int h = kd.low + (int) (hash(seed, x, z, 12) * (kd.high - kd.low + 1));
            int top = ground[k] + h;
            // Crowns are at least 2 blocks deep. Forest h = 6 gives round(3.3) = 3.
            int depth = Math.max(2, Math.round(h * kd.crown));
            boolean alt = hash(seed, x, z, 13) < kd.share2;
            out[o + FarColumns.CROWN_BOTTOM] = top - depth;
            out[o + FarColumns.CROWN_TOP] = top;
            out[o + FarColumns.FOLIAGE] = Block.getId(alt ? kd.leaves2 : kd.leaves);
            // Trunks only at fine steps, with a chance that keeps the trunk count per area.
            if (step <= GRID && hash(seed, x, z, 14) < kd.perChunk * step * step / 256f / kd.cover()) {
                // Together with the cover draw, a cell gets a trunk with chance perChunk * step^2
                // / 256, which is 0.039 for forest at step 1. At step 4 the quotient passes 1 and
                // every crowned cell gets a trunk.
                out[o + FarColumns.TRUNK] = Block.getId(alt ? kd.log2 : kd.log);
                out[o + FarColumns.TRUNK_FOOT] = ground[k];
            }
        }
    }

    // Voxel fill of an n by n section from the plot plan. Each column's cells become runs
    // [from, to, state] appended to runs; returns the number of runs added.
    static int blocks(int[] out, int n, int x0, int z0, int[] ground, int[] biome, Kind[] kinds,
                      int sea, long seed, List<int[]> runs) {
        // up is the column window: only cells from ground to ground + 39 are kept. pad must be at
        // least the widest ring, ceil(3.5) = 4, or crowns from plots just outside are lost.
        int pad = GRID, up = 40;
        int[][] grid = new int[n * n][];
        // One more ring so a tree on the edge can stick its crown across sections.
        for (int gz = Math.floorDiv(z0 - pad, GRID); gz <= Math.floorDiv(z0 + n + pad, GRID); gz++)
        for (int gx = Math.floorDiv(x0 - pad, GRID); gx <= Math.floorDiv(x0 + n + pad, GRID); gx++) {
            // The biome is read at the plot center, clamped into the section.
            int ci = Math.clamp(gx * GRID + GRID / 2 - x0, 0, n - 1);
            int cj = Math.clamp(gz * GRID + GRID / 2 - z0, 0, n - 1);
            Kind kind = kinds[biome[cj * n + ci]];
            int[] t = tree(seed, gx, gz, kind);
            if (t == null) continue;
            // A tree outside the section reads its foot from the nearest edge column.
            int ti = Math.clamp(t[0] - x0, 0, n - 1), tj = Math.clamp(t[1] - z0, 0, n - 1);
            int foot = ground[tj * n + ti];
            if (foot < sea) continue;
            int h = t[2], top = foot + h;
            int depth = Math.max(2, Math.round(h * kind.crown));
            // Grid cells hold state id + 1, so 0 can mean empty.
            int leaf = Block.getId(t[3] != 0 ? kind.leaves2 : kind.leaves) + 1;
            int log = Block.getId(t[3] != 0 ? kind.log2 : kind.log) + 1;
            float r = kind.radius;
            int ring = (int) Math.ceil(r);
            // Crown footprint: the square of the crown radius around the trunk, clipped to the section.
            for (int dz = -ring; dz <= ring; dz++) for (int dx = -ring; dx <= ring; dx++) {
                int i = t[0] + dx - x0, j = t[1] + dz - z0;
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                // The 0.3 widens the disc. With r = 2.5, offset (2, 1) at 2.24 is kept and (2, 2)
                // at 2.83 is not.
                if (d > r + 0.3f) continue;
                int lo, hi; // crown span as [lo, hi[
                if (kind.form == 1) { // cone, wide at the feet and a point at the top
                    lo = top - depth;
                    // At d = 0 the span reaches the top. Near the edge hi falls to lo and the span
                    // is empty.
                    hi = top - Math.round(d / (r + 0.3f) * depth);
                } else { // round, an ellipsoid centered 0.45 of the crown depth below the top
                    float cy = top - depth * 0.45f;
                    float cr = Math.max(1f, depth * 0.55f);
                    float v = cr * (float) Math.sqrt(Math.max(0, 1 - d / (r + 0.3f) * (d / (r + 0.3f))));
                    lo = Math.round(cy - v);
                    hi = Math.round(cy + v) + 1;
                }
                // Leaves stay above the column's ground and no higher than the tree top.
                lay(grid, n, i, j, ground[j * n + i], up, Math.max(lo, ground[j * n + i]),
                    Math.min(hi, top + 1), leaf, false);
            }
            // The trunk only for the trees whose root stands inside this section.
            if (t[0] >= x0 && t[1] >= z0 && t[0] < x0 + n && t[1] < z0 + n)
                lay(grid, n, t[0] - x0, t[1] - z0, foot, up, foot, top, log, true);
        }
        // Column by column into the runs; slot 14 holds the first run index, slot 15 the run count.
        int added = 0;
        for (int k = 0; k < n * n; k++) {
            int o = k * FarColumns.INTS;
            // Run indices count from the first run this call adds, not from the start of runs.
            out[o + FarColumns.RUNS_FROM] = added;
            if (grid[k] == null) continue;
            int g = ground[k];
            for (int y = 0; y < up; ) {
                if (grid[k][y] == 0) y++;
                else {
                    int s = grid[k][y], e = y + 1;
                    while (e < up && grid[k][e] == s) e++;
                    // Runs hold absolute heights with an exclusive end, and the id goes back to
                    // the state id.
                    runs.add(new int[]{g + y, g + e, s - 1});
                    added++;
                    y = e;
                }
            }
            out[o + FarColumns.RUNS] = added - out[o + FarColumns.RUNS_FROM];
        }
        return added;
    }

    // Fills the cells from lo to hi, clipped to the column window above g, with id (state id + 1).
    // Leaves only fill empty cells, wood overwrites.
    private static void lay(int[][] grid, int n, int i, int j, int g, int up, int lo, int hi, int id, boolean logs) {
        int k = j * n + i;
        // Clipped to [g, g + up), so y - g is always a valid index.
        for (int y = Math.max(lo, g); y < Math.min(hi, g + up); y++) {
            // An array is made only on the first write, so columns with nothing laid stay null and
            // get zero runs.
            if (grid[k] == null) grid[k] = new int[up];
            // Trees are laid in plot order, so an earlier tree's leaves win over a later one's,
            // while a trunk replaces any leaves.
            if (!logs && grid[k][y - g] != 0) continue;
            grid[k][y - g] = id;
        }
    }

    // The trees for the quads: [x, base, z, height dm, crown start dm, crown r dm, form,
    // leaves state, log state, 0], one plot per scan cell.
    static int[] list(int x0, int z0, int n, int step, int[] ground, int[] biome, Kind[] kinds,
                      int sea, long seed) {
        // Sized for a tree in every cell, then trimmed to count entries, which gives an empty array
        // when no cell has a tree.
        int[] out = new int[n * n * FarSource.TREE_INTS];
        int count = 0;
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int k = j * n + i;
            Kind kind = kinds[biome[k]];
            // The plot is chosen from the cell origin.
            int[] t = tree(seed, Math.floorDiv(x0 + i * step, GRID), Math.floorDiv(z0 + j * step, GRID), kind);
            if (t == null || ground[k] < sea) continue;
            int h = t[2];
            int depth = Math.max(2, Math.round(h * kind.crown));
            int o = count++ * FarSource.TREE_INTS;
            out[o] = t[0];
            out[o + 1] = ground[k];
            out[o + 2] = t[1];
            // Lengths are in tenths of a block. h = 6 with crown 0.55 gives 60 and a crown start
            // of 30, and radius 2.5 gives 25.
            out[o + 3] = h * 10;
            out[o + 4] = (h - depth) * 10; // crown start above the trunk base
            out[o + 5] = Math.round(kind.radius * 10);
            out[o + 6] = kind.form;
            out[o + 7] = Block.getId(t[3] != 0 ? kind.leaves2 : kind.leaves);
            out[o + 8] = Block.getId(t[3] != 0 ? kind.log2 : kind.log);
            out[o + 9] = 0;
        }
        return Arrays.copyOf(out, count * FarSource.TREE_INTS);
    }
}
