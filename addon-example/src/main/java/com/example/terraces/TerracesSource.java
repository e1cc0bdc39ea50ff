package com.example.terraces;

import static net.cyrivio.farview.api.FarColumns.*;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

/**
 * Terraced land: a wave of hills cut into steps of {@link #STEP} blocks. Grass terraces are in
 * turn open (plains) and planted with oaks on a grid (forest); bare stone from 96 up, snow from
 * 108 up, sand under a sea at 63. Everything follows from x and z alone, so any square can be
 * asked for in any order, on any of Far View's threads.
 */
final class TerracesSource implements FarSource {
    static final int STEP = 6, SEA = 63;
    /** Trunks stand on the lines 3 past every multiple of SPACING, on forest terraces only. */
    static final int SPACING = 7;
    /** A trunk is WOOD blocks tall; its crown, 5 by 5 less the corners, runs from CROWN to TOP over the foot. */
    static final int WOOD = 5, CROWN = 3, TOP = 7;

    /** The source's own state ids: the columns, runs and trees name blocks by their index here. */
    private static final BlockState[] STATES = Stream.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND,
            Blocks.STONE, Blocks.SNOW, Blocks.OAK_LOG, Blocks.OAK_LEAVES).map(b -> b.defaultBlockState()).toArray(BlockState[]::new);
    private static final int GRASS = 0, DIRT = 1, SAND = 2, STONE = 3, SNOW = 4, LOG = 5, LEAVES = 6;

    /** And its own biome ids, resolved in the world's biome registry. */
    private static final int PLAINS = 0, FOREST = 1, PEAKS = 2, SNOWY = 3, OCEAN = 4;
    private final Biome[] biomes;

    TerracesSource(Registry<Biome> registry) {
        biomes = Stream.of(Biomes.PLAINS, Biomes.FOREST, Biomes.STONY_PEAKS, Biomes.SNOWY_PLAINS, Biomes.OCEAN)
                .map(registry::getValue).toArray(Biome[]::new);
    }

    /** The ground: one above the top solid block. */
    static int ground(int x, int z) {
        double h = 76 + 30 * Math.sin(x / 211.0) * Math.cos(z / 173.0) + 14 * Math.sin((x + z) / 97.0);
        return Math.floorDiv((int) Math.floor(h), STEP) * STEP;
    }

    private static int band(int ground) {
        if (ground < SEA) return OCEAN;
        if (ground >= 108) return SNOWY;
        if (ground >= 96) return PEAKS;
        return ground / STEP % 2 == 0 ? PLAINS : FOREST;
    }

    /** The trunk line within 2 blocks of v, or MIN_VALUE when v lies between two crowns. */
    private static int near(int v) {
        int d = Math.floorMod(v - 3, SPACING);
        return d <= 2 ? v - d : d >= SPACING - 2 ? v - d + SPACING : Integer.MIN_VALUE;
    }

    /** The tree whose crown covers x, z as {trunk x, trunk z, foot}, or null. */
    private static int[] tree(int x, int z) {
        int tx = near(x), tz = near(z);
        if (tx == Integer.MIN_VALUE || tz == Integer.MIN_VALUE || Math.abs(x - tx) == 2 && Math.abs(z - tz) == 2) return null;
        int foot = ground(tx, tz);
        return band(foot) == FOREST ? new int[] {tx, tz, foot} : null;
    }

    @Override
    public FarColumns lod(int x0, int z0, int n, int stride) {
        // Each column is read at the middle of its stride square.
        int half = stride / 2;
        int[] out = new int[n * n * INTS];
        int[] runs = new int[0];
        int count = 0;
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int x = x0 + half + i * stride, z = z0 + half + j * stride, o = (j * n + i) * INTS;
            int g = ground(x, z), b = band(g);
            boolean bare = b == PEAKS || b == SNOWY;
            out[o + GROUND] = g;
            out[o + CAP] = b == SNOWY ? SNOW : -1;
            out[o + WATER] = g < SEA ? SEA : Integer.MIN_VALUE;
            out[o + ICE] = 0;
            out[o + SURFACE] = b == OCEAN ? SAND : bare ? STONE : GRASS;
            out[o + SOIL] = b == OCEAN ? SAND : bare ? STONE : DIRT;
            out[o + ROCK] = STONE;
            out[o + SOIL_DEPTH] = bare ? 0 : 3;
            out[o + BIOME] = b;
            out[o + CROWN_BOTTOM] = Integer.MIN_VALUE;
            out[o + CROWN_TOP] = Integer.MIN_VALUE;
            out[o + FOLIAGE] = -1;
            out[o + TRUNK] = -1;
            out[o + TRUNK_FOOT] = Integer.MIN_VALUE;
            out[o + RUNS_FROM] = count;
            out[o + RUNS] = 0;
            int[] t = tree(x, z);
            if (t == null) continue;
            boolean trunk = t[0] == x && t[1] == z;
            int foot = t[2];
            if (stride == 1) {
                // Full detail: the tree as runs of blocks, {from, to (exclusive), state}, above the ground.
                if (runs.length < 3 * (count + 2)) runs = Arrays.copyOf(runs, runs.length * 2 + 96);
                if (trunk) { runs[3 * count] = foot; runs[3 * count + 1] = foot + WOOD; runs[3 * count + 2] = LOG; count++; }
                int from = Math.max(g, foot + (trunk ? WOOD : CROWN));
                if (from < foot + TOP) { runs[3 * count] = from; runs[3 * count + 1] = foot + TOP; runs[3 * count + 2] = LEAVES; count++; }
                out[o + RUNS] = count - out[o + RUNS_FROM];
            } else {
                // Coarser: the crown's span over the column, and the trunk where the column stands on it.
                out[o + CROWN_BOTTOM] = foot + CROWN;
                out[o + CROWN_TOP] = foot + TOP;
                out[o + FOLIAGE] = LEAVES;
                if (trunk) { out[o + TRUNK] = LOG; out[o + TRUNK_FOOT] = foot; }
            }
        }
        return new FarColumns(out, Arrays.copyOf(runs, 3 * count));
    }

    @Override
    public int[] trees(int x0, int z0, int n, int stride) {
        // Every trunk in the square, TREE_INTS each: x, foot, z, height, crown start and crown
        // radius in tenths of a block, form (0 round), leaves, log, 0.
        int span = n * stride;
        int[] out = new int[0];
        int k = 0;
        for (int tz = z0 + Math.floorMod(3 - z0, SPACING); tz < z0 + span; tz += SPACING)
            for (int tx = x0 + Math.floorMod(3 - x0, SPACING); tx < x0 + span; tx += SPACING) {
                int foot = ground(tx, tz);
                if (band(foot) != FOREST) continue;
                if (out.length < k + TREE_INTS) out = Arrays.copyOf(out, out.length * 2 + 10 * TREE_INTS);
                System.arraycopy(new int[] {tx, foot, tz, TOP * 10, CROWN * 10, 25, 0, LEAVES, LOG, 0}, 0, out, k, TREE_INTS);
                k += TREE_INTS;
            }
        return Arrays.copyOf(out, k);
    }

    @Override
    public int stateCount() {
        return STATES.length;
    }

    @Override
    public BlockState state(int id) {
        return STATES[id >= 0 && id < STATES.length ? id : STONE];
    }

    @Override
    public Biome biome(int id) {
        return biomes[id >= 0 && id < biomes.length ? id : PLAINS];
    }

    @Override
    public String describe() {
        return "terraced land, steps of " + STEP + " blocks, sea level " + SEA + " (the terraces add-on)";
    }
}
