/*
 * Wraps the world's own land source so that, at full detail, every column gains RUNS extra runs of
 * random blocks floating above its ground; it does so only when -Drough=true is set and the level
 * uses a noise-based generator. Wider strides, and every call other than lod, pass straight
 * through to the wrapped source. The runs array is rebuilt so that each column's old runs, then
 * its new ones, sit back to back in column order, and each column's RUNS_FROM and RUNS fields are
 * rewritten to point at them.
 */
package net.cyrivio.farview;

import java.util.SplittableRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;
import net.cyrivio.farview.api.FarSourceProvider;

/** A test add-on (META-INF/services, so Forge and NeoForge find it): with -Drough=true, the world's own land with
 *  floating blocks of every kind at full detail, so that a band tile packs past one of FarParts' pieces. */
public final class RoughLand implements FarSourceProvider {
    static final int RUNS = 5;

    @Override
    public FarSource sourceFor(ServerLevel level) {
        // With the property unset or any other generator, no source is offered.
        if (!Boolean.getBoolean("rough") || !(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator g)) return null;
        FarSource land = new VanillaSource(level, g);
        return new FarSource() {
            @Override
            public FarColumns lod(int x0, int z0, int n, int stride) {
                FarColumns c = land.lod(x0, z0, n, stride);
                if (stride > 1) return c;
                // Each run is three ints: bottom, top and state id. col.length / INTS is the
                // column count, so the new array holds every old run plus RUNS new ones per
                // column.
                int[] col = c.columns(), old = c.runs(), runs = new int[old.length + col.length / FarColumns.INTS * 3 * RUNS];
                // Seeded from the tile's corner, so asking for the same tile again gives the same
                // blocks.
                SplittableRandom random = new SplittableRandom(x0 * 31L + z0);
                for (int o = 0, at = 0; o < col.length; o += FarColumns.INTS) {
                    // y starts 24 above the ground and climbs. Each run's bottom is 4 to 11 above
                    // y and its top is 1 to 16 above its bottom, and y then moves to that top, so
                    // the runs never overlap; for example, ground 64 gives y 88 and a first bottom
                    // from 92 to 99.
                    int many = col[o + FarColumns.RUNS], y = col[o + FarColumns.GROUND] + 24;
                    // Moves this column's old runs to the packed position at, ahead of its new
                    // ones.
                    System.arraycopy(old, 3 * col[o + FarColumns.RUNS_FROM], runs, 3 * at, 3 * many);
                    col[o + FarColumns.RUNS_FROM] = at;
                    col[o + FarColumns.RUNS] = many + RUNS;
                    at += many;
                    for (int i = 0; i < RUNS; i++, at++) {
                        runs[3 * at] = y + 4 + random.nextInt(8);
                        runs[3 * at + 1] = y = runs[3 * at] + 1 + random.nextInt(16);
                        // State ids from 1 to stateCount - 1, so id 0 is never picked.
                        runs[3 * at + 2] = 1 + random.nextInt(land.stateCount() - 1);
                    }
                }
                return new FarColumns(col, runs);
            }

            @Override public int stateCount() { return land.stateCount(); }
            @Override public BlockState state(int id) { return land.state(id); }
            @Override public Biome biome(int id) { return land.biome(id); }
            @Override public int[] trees(int x0, int z0, int n, int stride) { return land.trees(x0, z0, n, stride); }
            @Override public String describe() { return "floating blocks over " + land.describe(); }
        };
    }
}
