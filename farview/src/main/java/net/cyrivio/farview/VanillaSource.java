/*
 * Supplies far-distance terrain columns by sampling the world generator's own density,
 * preliminary-surface and biome functions, then running its compiled material rule down each
 * column. grounds() finds ground heights in one of two ways: for close spacing it interpolates one
 * shared density volume across cells, and for wide spacing it takes the median of five
 * single-column searches. lod() and trees() both start from grounds(). lod() then fills
 * FarColumns.INTS ints per column with ground, water, surface, soil, rock, snow, ice and biome,
 * and hands the grid to VanillaTrees. Each job opens its own Sampling, whose buffer pool goes back
 * when it is closed, and the static counters add up time across threads for timing(); check() only
 * logs comparisons against the generator's heightmap.
 */
package net.cyrivio.farview;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;
import net.cyrivio.farview.mixin.MaterialRuleContextAccessor;

import org.slf4j.LoggerFactory;

/**
 * The game's own surface, read from the game's own noise rather than painted.
 */
final class VanillaSource implements FarSource {
    /**
     * Vertical spacing, in blocks, of the density samples; cellFloor() aligns search windows to it
     * and top() interpolates within it.
     */
    private static final int CELL = 8;
    /**
     * Deepest step lod() takes below the ground when asking the material rule for surface, soil
     * and deeper blocks.
     */
    private static final int SOIL_LOOK = 10;

    private final NoiseGeneratorSettings settings;
    private final RandomState random;
    private final DensityFunction density;
    private final MaterialRule rule;
    private final MaterialSystem materials;
    private final BiomeSource biomeSource;
    private final Set<Holder<Biome>> possible;
    /**
     * biomes and biomeIndex give each possible biome a fixed index, in the set's iteration order;
     * that index is what lod() writes into BIOME and what biome(int) and kinds are read by.
     */
    private final List<Holder<Biome>> biomes = new ArrayList<>();
    private final Map<Holder<Biome>, Integer> biomeIndex = new HashMap<>();
    /**
     * Tree kind per biome index, parallel to biomes.
     */
    private final VanillaTrees.Kind[] kinds;
    private final WorldGenerationContext context;
    /**
     * World floor, world height and sea level; minY + height is the ceiling every search window is
     * clamped to.
     */
    private final int minY, height, sea;
    private final long seed;
    /**
     * Block-state ids of the default block, snow and ice, compared against rule results in lod().
     */
    private final int stone, snow, ice;

    VanillaSource(ServerLevel level, NoiseBasedChunkGenerator generator) {
        this.settings = generator.generatorSettings().value();
        this.random = level.getChunkSource().randomState();
        this.density = settings.noiseRouter().finalDensity();
        this.rule = settings.materialRule().value();
        this.materials = random.surfaceSystem();
        this.biomeSource = generator.getBiomeSource();
        this.possible = biomeSource.possibleBiomes();
        for (Holder<Biome> b : possible) {
            biomeIndex.put(b, biomes.size());
            biomes.add(b);
        }
        this.kinds = new VanillaTrees.Kind[biomes.size()];
        for (int i = 0; i < kinds.length; i++) kinds[i] = VanillaTrees.kind(biomes.get(i));
        // The noise settings are clamped to the level's height accessor, and the resulting minY
        // and height bound every search below.
        NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(level);
        this.minY = noise.minY();
        this.height = noise.height();
        this.sea = generator.getSeaLevel();
        this.context = new WorldGenerationContext(generator, level);
        this.seed = level.getSeed();
        this.stone = Block.getId(settings.defaultBlock());
        this.snow = Block.getId(Blocks.SNOW.defaultBlockState());
        this.ice = Block.getId(Blocks.ICE.defaultBlockState());
    }

    /** Logs how far our ground sits from the game's own heightmap around x, z, and how the difference is spread. */
    void check(ServerLevel level, NoiseBasedChunkGenerator generator, int x, int z) {
        // A fixed seed, so each run checks the same sample positions around x, z.
        Random r = new Random(1);
        for (int stride : new int[] { 1, 4, 16, 64 }) {
            int worst = 0, off = 0, n = 0;
            String example = "";
            for (int t = 0; t < 60; t++) {
                // Sixty columns within 10000 blocks each way, snapped down to multiples of 64;
                // grounds() is asked for a 2 by 2 grid, but only the first column is compared.
                int bx = x + r.nextInt(20000) - 10000, bz = z + r.nextInt(20000) - 10000;
                bx = Math.floorDiv(bx, 64) * 64;
                bz = Math.floorDiv(bz, 64) * 64;
                int[] g;
                try (Sampling s = new Sampling()) {
                    g = grounds(s, bx, bz, 2, stride);
                }
                // For wide strides the game is asked at the column rounded to the nearest multiple
                // of CELL_XZ, the position column() samples; bx is already a multiple of 64, so
                // 640, for example, stays 640.
                int cx = stride > CELL_XZ ? Math.round(bx / (float) CELL_XZ) * CELL_XZ : bx;
                int cz = stride > CELL_XZ ? Math.round(bz / (float) CELL_XZ) * CELL_XZ : bz;
                int game = generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                int d = g[0] - game;
                n++;
                if (d != 0) {
                    off++;
                }
                if (Math.abs(d) > Math.abs(worst)) {
                    worst = d;
                    example = cx + " " + cz + ": " + g[0] + " against " + game;
                }
            }
            LoggerFactory.getLogger("sprezfarview").info("Far view: vanilla check, stride {}: {} of {} columns off, the worst by {} ({})", stride, off, n, worst, example);
        }
        // And the shape of where they disagree.
        int n = 64, stride = 64;
        // A 64 by 64 grid, 64 apart, centred on x, z snapped down to 64: for x = 100, x0 = 64 - 32
        // * 64 = -1984.
        int x0 = Math.floorDiv(x, 64) * 64 - n / 2 * stride, z0 = Math.floorDiv(z, 64) * 64 - n / 2 * stride;
        int[] g;
        try (Sampling s = new Sampling()) {
            g = grounds(s, x0, z0, n, stride);
        }
        int big = 0, worst = 0, wx = x0, wz = z0;
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int cx = x0 + i * stride, cz = z0 + j * stride;
            int game = generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            int d = g[j * n + i] - game;
            if (Math.abs(d) > 8) {
                big++;
            }
            if (Math.abs(d) > Math.abs(worst)) {
                worst = d;
                wx = cx;
                wz = cz;
            }
        }
        // Our ground against the game's preliminary surface: the range, and a histogram in steps of 16 from -64.
        int over = Integer.MIN_VALUE, under = Integer.MAX_VALUE;
        // Bucket (d + 64) / 16 clamped to 0..7: d = -64 falls in 0, d = 0 in 4, and anything at 48
        // or over in 7; integer division rounds toward zero, so d = -70 also lands in 0.
        int[] hist = new int[8];
        try (Sampling s = new Sampling()) {
            DensitySampler.Bound pre = s.samplers.get(materials.preliminarySurfaceFunction());
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
                int cx = x0 + i * stride, cz = z0 + j * stride;
                float p;
                // One sample of the preliminary surface at cx, cz, taken at y 0.
                try (ScopedDensityBuffer b = pre.sampleVolume(new DensityVolume(1, 1, 1, cx, 0, cz))) {
                    p = b.get(0);
                }
                int d = g[j * n + i] - (int)Math.floor(p);
                over = Math.max(over, d);
                under = Math.min(under, d);
                hist[Math.clamp((d + 64) / 16, 0, 7)]++;
            }
        }
        LoggerFactory.getLogger("sprezfarview").info("Far view: vanilla check, ground less the preliminary surface: {} to {}; by 16s from -64: {}",
                under, over, Arrays.toString(hist));
        // Spires: up to six columns standing more than 30 blocks over all eight neighbours, with what the game says there.
        StringBuilder spires = new StringBuilder();
        int found = 0;
        for (int j = 1; j < n - 1 && found < 6; j++) for (int i = 1; i < n - 1 && found < 6; i++) {
            int h = g[j * n + i], most = Integer.MIN_VALUE;
            // Highest of the eight neighbours; the loop bounds leave out the border, so every
            // neighbour index stays inside g.
            for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) if (di != 0 || dj != 0) most = Math.max(most, g[(j + dj) * n + i + di]);
            if (h - most > 30) {
                int cx = x0 + i * stride, cz = z0 + j * stride;
                int game = generator.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                int near = generator.getBaseHeight(cx + 8, cz, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                spires.append(cx).append(' ').append(cz).append(": ours ").append(h).append(", the game's ").append(game)
                        .append(" (8 east ").append(near).append(", neighbours to ").append(most).append("); ");
                found++;
            }
        }
        LoggerFactory.getLogger("sprezfarview").info("Far view: vanilla check, spires: {}", spires);
        // And the density at the worst column, from the top of the column down.
        StringBuilder profile = new StringBuilder();
        try (Sampling s = new Sampling()) {
            int cells = height / CELL;
            // cells + 1 samples CELL apart from minY up, so the topmost sits at minY + cells *
            // CELL.
            DensityVolume v = new DensityVolume(1, cells + 1, 1, wx, minY, wz, 1, CELL, 1);
            try (ScopedDensityBuffer b = s.samplers.get(density).sampleVolume(v)) {
                for (int k = cells; k >= 0; k--) profile.append(minY + k * CELL).append(':').append(String.format("%.3f", b.get(k))).append(' ');
            }
        }
        // The worst column's own height is read back from g through its grid index.
        LoggerFactory.getLogger("sprezfarview").info("Far view: vanilla check, scan of {} columns: {} off by more than {}, the worst by {} at {} {} (ours {}); its density down: {}",
                n * n, big, 8, worst, wx, wz, g[(wz - z0) / stride * n + (wx - x0) / stride], profile);
    }

    /** Time spent, summed over threads, and the columns it was spent on; reported by timing(). */
    static final AtomicLong groundNanos = new AtomicLong();
    static final AtomicLong rulesNanos = new AtomicLong();
    static final AtomicLong treeNanos = new AtomicLong();
    static final AtomicLong columns = new AtomicLong();
    /**
     * The wide and near counters split ground time and column counts by whether the stride exceeds
     * CELL_XZ.
     */
    static final AtomicLong wideNanos = new AtomicLong();
    static final AtomicLong nearNanos = new AtomicLong();
    static final AtomicLong wideColumns = new AtomicLong();
    static final AtomicLong nearColumns = new AtomicLong();

    /** Horizontal size of a noise cell, in blocks. */
    private static final int CELL_XZ = 4;
    /** How far below and above the preliminary surface the ground is looked for. */
    private static final int UNDER = 24, OVER = 56;

    static String timing() {
        // At least one, so the per-column average never divides by zero; the near and wide
        // averages guard the same way.
        long c = Math.max(1, columns.get());
        return String.format("ground %.1f s (%d columns a cell or less apart %.1f us each, %d wider %.1f us), rules and biomes %.1f s, trees %.1f s (thread time) for %d columns: %.1f us a column",
                groundNanos.get() / 1e9, nearColumns.get(), nearNanos.get() / 1000.0 / Math.max(1, nearColumns.get()),
                wideColumns.get(), wideNanos.get() / 1000.0 / Math.max(1, wideColumns.get()),
                rulesNanos.get() / 1e9, treeNanos.get() / 1e9, c, (groundNanos.get() + rulesNanos.get() + treeNanos.get()) / 1000.0 / c);
    }

    @Override
    public String describe() {
        return "the game's own noise (" + biomes.size() + " biomes, sea level " + sea + ")";
    }

    @Override
    public BlockState state(int i) {
        // Ids the registry does not know map to stone rather than null.
        BlockState s = Block.BLOCK_STATE_REGISTRY.byId(i);
        return s == null ? Blocks.STONE.defaultBlockState() : s;
    }

    @Override
    public int stateCount() {
        return Block.BLOCK_STATE_REGISTRY.size();
    }

    @Override
    public Biome biome(int i) {
        // An out-of-range index falls back to the first biome.
        return biomes.get(i >= 0 && i < biomes.size() ? i : 0).value();
    }

    /**
     * Samplers, a buffer pool and a biome cache for one job; closing it hands the pool back.
     */
    private final class Sampling implements AutoCloseable {
        /**
         * Taken from the random state on construction; close() returns it, so every Sampling here
         * lives in a try-with-resources block.
         */
        final DensityBufferPool pool = random.acquireDensityBufferPool();
        /**
         * Context with caches enabled, the pool as buffer arena, and the beardifier key set to
         * Beardifier.EMPTY; the samplers and the climate sampler below are both built on it.
         */
        final SamplerContext samplerContext = SamplerContext.builder()
                .setUserFields(ContextMap.builder().set(Beardifier.CONTEXT_KEY, Beardifier.EMPTY).build())
                .useBufferArena(pool)
                .enableCaches()
                .build();
        final DensitySamplerSet samplers = random.samplersWithContext(samplerContext);
        final BiomeResolver resolver = biomeSource.createResolver(random.createClimateSampler(samplerContext));
        /**
         * Biomes already resolved during this job, keyed on quart coordinates.
         */
        final Long2ObjectOpenHashMap<Holder<Biome>> asked = new Long2ObjectOpenHashMap<>();

        Holder<Biome> biome(int x, int y, int z) {
            // QuartPos.fromBlock divides by 4 rounding down, so every block in one 4 by 4 by 4
            // quart shares a key and a resolver call: x = 5 and x = 7 both map to quart 1.
            int qx = QuartPos.fromBlock(x), qy = QuartPos.fromBlock(y), qz = QuartPos.fromBlock(z);
            long key = BlockPos.asLong(qx, qy, qz);
            Holder<Biome> b = asked.get(key);
            if (b == null) {
                b = resolver.getNoiseBiome(qx, qy, qz);
                asked.put(key, b);
            }
            return b;
        }

        @Override
        public void close() {
            random.releaseDensityBufferPool(pool);
        }
    }

    /**
     * Ground heights for an n by n grid of columns, stride apart, starting at x, z.
     */
    private int[] grounds(Sampling s, int x, int z, int n, int stride) {
        // Row-major: the column at i, j is out[j * n + i].
        int[] out = new int[n * n];
        if (stride > CELL_XZ) {
            // Wider than a cell: each column is the median of its middle and its four corners, each sampled on its own
            // and searched from the height of the one before it.
            int half = stride / 2;
            int[] middles = new int[n * n], corners = new int[(n + 1) * (n + 1)];
            int guess = Integer.MIN_VALUE;
            // Each middle is searched around the one to its left; the first of a row uses the
            // first middle of the row above, and the very first has no guess, so column() starts
            // from the preliminary surface.
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) guess = middles[j * n + i] = column(s, x + i * stride, z + j * stride, i > 0 ? guess : j > 0 ? middles[(j - 1) * n] : Integer.MIN_VALUE);
            // Corners form an (n + 1) by (n + 1) grid; the first of each row is guessed from the
            // first middle of the same row, clamped to the last row for the extra bottom row.
            for (int j = 0; j <= n; j++) for (int i = 0; i <= n; i++) guess = corners[j * (n + 1) + i] = column(s, (x - half) + i * stride, (z - half) + j * stride, i > 0 ? guess : middles[Math.min(j, n - 1) * n]);
            int[] five = new int[5];
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
                five[0] = middles[j * n + i];
                five[1] = corners[j * (n + 1) + i]; five[2] = corners[j * (n + 1) + i + 1];
                five[3] = corners[(j + 1) * (n + 1) + i]; five[4] = corners[(j + 1) * (n + 1) + i + 1];
                // Once sorted, five[2] is the median, so one sample far off the others does not
                // move the result: 60, 62, 63, 64 and 120 give 63.
                Arrays.sort(five);
                out[j * n + i] = five[2];
            }
            return out;
        }
        int cx0 = Math.floorDiv(x, CELL_XZ), cz0 = Math.floorDiv(z, CELL_XZ);
        // Corner cells run from the cell holding the first column to one past the cell holding the
        // last: x = 10, n = 4 and stride = 1 give cells 2 to 4, with corners at 8, 12 and 16.
        int cx1 = Math.floorDiv(x + (n - 1) * stride, CELL_XZ) + 1, cz1 = Math.floorDiv(z + (n - 1) * stride, CELL_XZ) + 1;
        int ncx = cx1 - cx0 + 1, ncz = cz1 - cz0 + 1;
        // The window searched: from below the lowest preliminary surface over the area to above the highest.
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        // Preliminary surface at every cell corner of the area, at y 0.
        DensityVolume flat = new DensityVolume(ncx, 1, ncz, cx0 * CELL_XZ, 0, cz0 * CELL_XZ, CELL_XZ, 1, CELL_XZ);
        try (ScopedDensityBuffer b = s.samplers.get(materials.preliminarySurfaceFunction()).sampleVolume(flat)) {
            for (int k = 0; k < ncx * ncz; k++) {
                int p = (int)Math.floor(b.get(k));
                lowest = Math.min(lowest, p);
                highest = Math.max(highest, p);
            }
        }
        // The window spans UNDER below the lowest preliminary surface to OVER above the highest,
        // aligned to whole cells and clamped to the world. When it is too narrow, grid() says so
        // and the full height is searched.
        int lo = Math.max(minY, cellFloor(lowest - UNDER)), hi = Math.min(minY + height, cellFloor(highest + OVER) + CELL);
        // The retry spans the whole world, where neither failing test in grid() can hold, so it
        // fills every column and overwrites whatever the first pass left.
        if (!grid(s, x, z, n, stride, cx0, cz0, ncx, ncz, lo, hi, out)) {
            // A column ran off the window: search the whole height instead.
            grid(s, x, z, n, stride, cx0, cz0, ncx, ncz, minY, minY + height, out);
        }
        return out;
    }

    private int cellFloor(int y) {
        // Rounds y down to a cell boundary counted from minY: with minY -64, y 70 gives 64.
        return minY + Math.floorDiv(y - minY, CELL) * CELL;
    }

    /**
     * Fills the grid from a density volume between lo and hi, interpolated across cells; false when a column runs off an
     * edge of the window that is not the world's.
     */
    private boolean grid(Sampling s, int x, int z, int n, int stride, int cx0, int cz0, int ncx, int ncz, int lo, int hi, int[] out) {
        // Whole cells in the window; the volume has one more sample than this up each column.
        int ks = (hi - lo) / CELL;
        // Samples cell corners, CELL_XZ apart across and CELL apart up. ncx and ncz reach one cell
        // past the last column, so cellX + 1 and cellZ + 1 below stay inside the volume.
        DensityVolume v = new DensityVolume(ncx, ks + 1, ncz, cx0 * CELL_XZ, lo, cz0 * CELL_XZ, CELL_XZ, CELL, CELL_XZ);
        float[] column = new float[ks + 1];
        try (ScopedDensityBuffer b = s.samplers.get(density).sampleVolume(v)) {
            for (int j = 0; j < n; j++) {
                int bz = z + j * stride;
                int cellZ = Math.floorDiv(bz, CELL_XZ) - cz0;
                // Fraction of the way across the cell, 0, 0.25, 0.5 or 0.75; bx = -3 gives
                // floorMod 1, so 0.25 into cell -1.
                float fz = Math.floorMod(bz, CELL_XZ) / (float)CELL_XZ;
                for (int i = 0; i < n; i++) {
                    int bx = x + i * stride;
                    int cellX = Math.floorDiv(bx, CELL_XZ) - cx0;
                    float fx = Math.floorMod(bx, CELL_XZ) / (float)CELL_XZ;
                    for (int k = 0; k <= ks; k++) {
                        float d00 = b.get(v.indexUnchecked(cellX, k, cellZ)), d10 = b.get(v.indexUnchecked(cellX + 1, k, cellZ));
                        float d01 = b.get(v.indexUnchecked(cellX, k, cellZ + 1)), d11 = b.get(v.indexUnchecked(cellX + 1, k, cellZ + 1));
                        // Bilinear interpolation, along x and then along z, repeated at each
                        // sample height.
                        float d0 = d00 + (d10 - d00) * fx, d1 = d01 + (d11 - d01) * fx;
                        column[k] = d0 + (d1 - d0) * fz;
                    }
                    int t = top(column, ks, lo);
                    // Running off the top or bottom fails only when that edge lies inside the
                    // world; at the world's own edge the column is clamped instead, to hi when
                    // solid reaches the top and to minY when nothing is solid.
                    if (t == Integer.MAX_VALUE && hi < minY + height || t == Integer.MIN_VALUE && lo > minY) {
                        return false;
                    }
                    out[j * n + i] = t == Integer.MAX_VALUE ? hi : t == Integer.MIN_VALUE ? minY : t;
                }
            }
            return true;
        }
    }

    /**
     * One column's ground, searched around the guess or, without one, around the preliminary surface, and widened to the
     * world's top or bottom if it runs off.
     */
    private int column(Sampling s, int x, int z, int guess) {
        // Snapped to the nearest multiple of CELL_XZ: x = 6 becomes 8 and x = -6 becomes -4, since
        // Math.round rounds halves up.
        int bx = Math.round(x / (float)CELL_XZ) * CELL_XZ, bz = Math.round(z / (float)CELL_XZ) * CELL_XZ;
        int lo, hi;
        if (guess != Integer.MIN_VALUE) {
            // A guess from a neighbouring column narrows the window to 40 blocks either side,
            // aligned to cells.
            lo = Math.max(minY, cellFloor(guess - 40));
            hi = Math.min(minY + height, cellFloor(guess + 40) + CELL);
        } else {
            int p;
            try (ScopedDensityBuffer b = s.samplers.get(materials.preliminarySurfaceFunction()).sampleVolume(new DensityVolume(1, 1, 1, bx, 0, bz))) {
                p = (int)Math.floor(b.get(0));
            }
            lo = Math.max(minY, cellFloor(p - UNDER));
            hi = Math.min(minY + height, cellFloor(p + OVER) + CELL);
        }
        int t = column(s, bx, bz, lo, hi);
        // Solid reaches the window's top, so the search runs again from hi to the world's top. If
        // that is solid to its top too, the ground is the world's top, and if it holds no solid
        // sample, the ground is hi.
        if (t == Integer.MAX_VALUE) {
            t = hi < minY + height ? column(s, bx, bz, hi, minY + height) : Integer.MAX_VALUE;
            return t == Integer.MAX_VALUE ? minY + height : t == Integer.MIN_VALUE ? hi : t;
        }
        if (t == Integer.MIN_VALUE) {
            // Nothing is solid in the window, so the search runs again from the world's floor to
            // lo. If that is solid at its top, the ground is lo, and if it still holds nothing
            // solid, the ground is minY.
            t = lo > minY ? column(s, bx, bz, minY, lo) : Integer.MIN_VALUE;
            return t == Integer.MAX_VALUE ? lo : t == Integer.MIN_VALUE ? minY : t;
        }
        return t;
    }

    /** One column's density between lo and hi, sampled at every cell height. */
    private int column(Sampling s, int x, int z, int lo, int hi) {
        int ks = (hi - lo) / CELL;
        float[] column = new float[ks + 1];
        // One sample per CELL from lo up, at this single x, z.
        try (ScopedDensityBuffer b = s.samplers.get(density).sampleVolume(new DensityVolume(1, ks + 1, 1, x, lo, z, 1, CELL, 1))) {
            for (int k = 0; k <= ks; k++) column[k] = b.get(k);
        }
        return top(column, ks, lo);
    }

    /**
     * Height over the highest solid sample, or Integer.MAX_VALUE when the top sample is solid and Integer.MIN_VALUE when
     * none is.
     */
    private static int top(float[] column, int cells, int lo) {
        for (int k = cells; k >= 0; k--) {
            float d0 = column[k];
            // Positive density counts as solid; the scan stops at the highest solid sample.
            if (d0 <= 0) {
                continue;
            }
            if (k == cells) {
                return Integer.MAX_VALUE;
            }
            float d1 = column[k + 1];
            // Linear interpolation to where density crosses zero between sample k and the
            // non-solid sample above it, rounded up and at least 1. With d0 0.3 and d1 -0.1 the
            // crossing lies 0.75 of the way up, so the result is lo + k * CELL + 6. The result is
            // the first height above the ground, not the top solid block.
            return lo + k * CELL + Math.max(1, (int)Math.ceil(CELL * d0 / (d0 - d1)));
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public FarColumns lod(int x0, int z0, int n, int stride) {
        // Columns are sampled at tile centres, half a stride in from x0, z0; with stride 1, half
        // is 0.
        int half = stride / 2, sx = x0 + half, sz = z0 + half;

        // FarColumns.INTS ints per column; the column at grid index k starts at k * INTS.
        int[] out = new int[n * n * FarColumns.INTS];
        List<int[]> runs = new ArrayList<>();
        int runCount = 0;
        try (Sampling s = new Sampling()) {
            long t0 = System.nanoTime();
            int[] ground = grounds(s, sx, sz, n, stride);
            long t1 = System.nanoTime();
            groundNanos.addAndGet(t1 - t0);
            (stride > CELL_XZ ? wideNanos : nearNanos).addAndGet(t1 - t0); (stride > CELL_XZ ? wideColumns : nearColumns).addAndGet((long)n * n); columns.addAndGet((long)n * n);
            int[] biome = new int[n * n];
            DensityVolume flat = new DensityVolume(1, 1, 1, sx, 0, sz);
            // One rule context and one compiled evaluator serve the whole grid. The accessor moves
            // the context from column to column and from depth to depth instead of rebuilding it,
            // with updateXZ called once per column before that column's updateY calls.
            MaterialRuleContext ruleContext = MaterialRuleContextAccessor.create(materials, random, flat, s.samplers, p -> s.biome(p.getX(), p.getY(), p.getZ()), context, possible);
            MaterialRuleContextAccessor move = (MaterialRuleContextAccessor)ruleContext;
            RuleEvaluator evaluator = rule.compile(ruleContext);
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

            // Column by column, top down: the surface, soil and deeper blocks the game's rules put under the ground.
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
                int k = j * n + i, x = sx + i * stride, z = sz + j * stride;
                int g = ground[k];
                boolean wet = g < sea;
                // Biome is read at the ground, or at sea level over water.
                Holder<Biome> b = s.biome(x, Math.max(g, sea), z);
                biome[k] = biomeIndex.getOrDefault(b, 0);

                // Slopes along x and z from the neighbouring grounds, handed to the rule context
                // with the position.
                int gx = slope(ground, n, i, j, 1, 0, stride), gz = slope(ground, n, i, j, 0, 1, stride);
                move.sprezfarview$updateXZ(x, z, gx, gz);
                int surface = stone, soil = stone, deep = stone, soilDepth = 0;
                for (int d = 1; d <= SOIL_LOOK; d++) {
                    // ground is the first height above solid, so d = 1 asks about the top solid
                    // block at g - 1.
                    int y = g - d;
                    // y - minY + 1 counts height above the world floor from 1; the water level is
                    // the sea over wet ground and Integer.MIN_VALUE over dry.
                    move.sprezfarview$updateY(d, y - minY + 1, wet ? sea : Integer.MIN_VALUE, y);
                    BlockState st = evaluator.tryApply(x, y, z);
                    // A rule that gives nothing counts as the default block, which ends the
                    // descent.
                    int id = st == null ? stone : Block.getId(st);
                    if (d == 1) {
                        surface = id;
                    } else if (d == 2) {
                        soil = id;
                    }
                    // The descent stops at the first default block or fluid; that block can land
                    // in surface or soil at depth 1 or 2, but never in deep. For grass over three
                    // dirt then stone, surface is grass, soil and deep are dirt, and soilDepth is
                    // 3.
                    if (id == stone || st != null && !st.getFluidState().isEmpty()) {
                        break;
                    }
                    deep = id;
                    if (d > 1) {
                        soilDepth++;
                    }
                }
                if (soilDepth == 0) {
                    // No soil under the surface block: the surface stands in for it.
                    soil = surface;
                }

                // Start of this column's INTS slots in out.
                int o = k * FarColumns.INTS;
                out[o] = g;
                out[o + FarColumns.WATER] = wet ? sea : Integer.MIN_VALUE;
                Biome bv = b.value();
                // Cold is judged at the column's ground, or at the sea's surface over water.
                boolean cold = bv.coldEnoughToSnow(at.set(x, Math.max(g, sea), z), sea);
                // Snow lies only on dry, cold ground whose surface is not ice. Over water, cold
                // instead marks the sea as frozen in ICE.
                out[o + FarColumns.CAP] = wet || !cold || surface == ice ? -1 : snow;
                out[o + FarColumns.ICE] = wet && cold ? 1 : 0;
                out[o + FarColumns.SURFACE] = surface;
                out[o + FarColumns.SOIL] = soil;
                // ROCK only carries a third block distinct from surface and soil; otherwise it
                // holds the default block.
                out[o + FarColumns.ROCK] = deep == surface || deep == soil ? stone : deep;
                out[o + FarColumns.SOIL_DEPTH] = soilDepth;
                out[o + FarColumns.BIOME] = biome[k];
                // The remaining slots start empty; the tree pass below may fill them.
                out[o + FarColumns.CROWN_BOTTOM] = Integer.MIN_VALUE;
                out[o + FarColumns.CROWN_TOP] = Integer.MIN_VALUE;
                out[o + FarColumns.FOLIAGE] = -1;
                out[o + FarColumns.TRUNK] = -1;
                out[o + FarColumns.TRUNK_FOOT] = Integer.MIN_VALUE;
                out[o + FarColumns.RUNS_FROM] = 0;
                out[o + FarColumns.RUNS] = 0;
            }

            long t2 = System.nanoTime();
            rulesNanos.addAndGet(t2 - t1);
            // Full-resolution tiles get VanillaTrees.blocks, which collects runs and returns their
            // count; coarser tiles go to VanillaTrees.crowns with the tile centres.
            if (stride == 1) {
                runCount = VanillaTrees.blocks(out, n, x0, z0, ground, biome, kinds, sea, seed, runs);
            } else {
                VanillaTrees.crowns(out, n, sx, sz, stride, ground, biome, kinds, sea, seed);
            }
            treeNanos.addAndGet(System.nanoTime() - t2);
        }

        // Each run gives three ints, flattened in order into the array FarColumns takes.
        int[] flatRuns = new int[3 * runCount];
        int r = 0;
        for (int[] run : runs) {
            flatRuns[r++] = run[0];
            flatRuns[r++] = run[1];
            flatRuns[r++] = run[2];
        }
        return new FarColumns(out, flatRuns);
    }

    private static int slope(int[] ground, int n, int i, int j, int dx, int dz, int stride) {
        // Neighbours one step either side along the chosen axis, clamped to the grid, so an edge
        // column uses a one-sided difference.
        int i0 = Math.max(0, i - dx), j0 = Math.max(0, j - dz);
        int i1 = Math.min(n - 1, i + dx), j1 = Math.min(n - 1, j + dz);
        int span = (i1 - i0) + (j1 - j0);
        if (span == 0) {
            return 0;
        }
        // The difference is scaled by 2 / (span * stride). For an interior column at stride 4 with
        // a rise of 8, that is 8 * 2 / 8 = 2. At an edge span is 1, and with n = 1 the slope is 0.
        return Math.round((ground[j1 * n + i1] - ground[j0 * n + i0]) * 2f / (span * stride));
    }

    @Override
    public int[] trees(int x0, int z0, int n, int stride) {
        try (Sampling s = new Sampling()) {
            // Same tile centres, ground search and biome lookup as lod(), so the listed trees
            // match the columns lod() builds.
            int half = stride / 2, sx = x0 + half, sz = z0 + half;
            int[] ground = grounds(s, sx, sz, n, stride);
            int[] biome = new int[n * n];
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
                int k = j * n + i;
                biome[k] = biomeIndex.getOrDefault(s.biome(sx + i * stride, Math.max(ground[k], sea), sz + j * stride), 0);
            }
            return VanillaTrees.list(x0, z0, n, stride, ground, biome, kinds, sea, seed);
        }
    }

}
