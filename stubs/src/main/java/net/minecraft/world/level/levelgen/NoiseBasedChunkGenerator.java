/*
 * Builds a whole chunk in one call: ground, surface blocks, sea, ice, snow and trees. The game's
 * generator instead splits this into separate calls made at successive chunk stages, and places
 * trees, ice and snow as biome features.
 */
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.OverworldBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.material.rule.OverworldSurfaceRule;

/**
 * Stand-in for the game (Minecraft): only what this mod calls, written from its callers. Blocks are
 * solid where the final density, interpolated between the corners of 4 by 8 by 4 cells, is above zero.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int CELL_XZ = 4, CELL_Y = 8;
    private final Holder<NoiseGeneratorSettings> settings;
    private final RandomState random;

    /**
     * Takes a seed and makes its own RandomState, unlike the game's constructor, which takes only
     * the biome source and settings and is handed a RandomState by the server.
     */
    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings, long seed) {
        super(biomeSource);
        this.settings = settings;
        this.random = RandomState.create(settings.value(), seed);
    }

    /** The stand-in overworld from a seed, with its own biome registry (getBiomeSource().registry()). */
    public static NoiseBasedChunkGenerator overworld(long seed) {
        // The game has no such factory; its overworld settings are registry entries.
        int sea = OverworldTerrain.SEA_LEVEL;
        NoiseRouter router = new NoiseRouter(OverworldTerrain.FINAL_DENSITY, OverworldTerrain.PRELIMINARY_SURFACE,
                OverworldTerrain.TEMPERATURE, OverworldTerrain.VEGETATION);
        NoiseGeneratorSettings s = new NoiseGeneratorSettings(new NoiseSettings(OverworldTerrain.MIN_Y, OverworldTerrain.HEIGHT),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), router, Holder.direct(new OverworldSurfaceRule(sea)), sea);
        return new NoiseBasedChunkGenerator(new OverworldBiomeSource(new Registry<>(Registries.BIOME), sea), Holder.direct(s), seed);
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** The noises seeded from this generator's seed. */
    public RandomState randomState() {
        return random;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    /** From the noise alone: solid where density is above zero, else the fluid below sea level, else air. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Any non-solid block below sea level is taken as the default fluid; the game asks its
        // aquifers here, so its heights can differ where caves or underground lakes meet the
        // column.
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings n = s.noiseSettings().clampToHeightAccessor(level);
        double[] column = new double[n.height()];
        new Cells(random.sampler(s.noiseRouter().finalDensity()), x, z, 1, n).column(x, z, column);
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = n.minY() + n.height() - 1; y >= n.minY(); y--) {
            BlockState at = column[y - n.minY()] > 0 ? s.defaultBlock() : y < s.seaLevel() ? s.defaultFluid() : air;
            if (type.isOpaque().test(at)) return y + 1;
        }
        return n.minY();
    }

    /** A chunk of the level at pos, filled: the noise's ground with the surface rules' blocks, bedrock at the bottom, the sea, ice and snow where it is cold, and trees. */
    public LevelChunk makeChunk(Level level, ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(level, pos);
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings n = s.noiseSettings().clampToHeightAccessor(level);
        int minY = n.minY(), height = n.height(), sea = s.seaLevel();
        // Ground over the chunk and 8 blocks around it, for slopes and the trees of nearby plots.
        int b = 8, w = 16 + 2 * b, x0 = pos.x() * 16, z0 = pos.z() * 16;
        Cells cells = new Cells(random.sampler(s.noiseRouter().finalDensity()), x0 - b, z0 - b, w, n);
        double[] column = new double[height];
        int[] ground = new int[w * w];
        for (int j = 0; j < w; j++) for (int i = 0; i < w; i++) {
            cells.column(x0 - b + i, z0 - b + j, column);
            int y = height - 1;
            while (y >= 0 && column[y] <= 0) y--;
            ground[j * w + i] = minY + y + 1;
        }
        SamplerContext context = SamplerContext.builder().enableCaches().build();
        BiomeResolver resolver = getBiomeSource().createResolver(random.createClimateSampler(context));
        Long2ObjectOpenHashMap<Holder<Biome>> asked = new Long2ObjectOpenHashMap<>();
        Function<BlockPos, Holder<Biome>> biomes = p -> asked.computeIfAbsent(BlockPos.asLong(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2),
                k -> resolver.getNoiseBiome(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2));
        MaterialSystem.Surface surface = random.surfaceSystem().surface(random, s.materialRule().value(), random.samplersWithContext(context),
                biomes, new WorldGenerationContext(this, level), getBiomeSource().possibleBiomes());
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int j = 0; j < 16; j++) for (int i = 0; i < 16; i++) {
            int x = x0 + i, z = z0 + j, k = (j + b) * w + i + b;
            cells.column(x, z, column);
            int g = ground[k];
            int water = g < sea ? sea : Integer.MIN_VALUE;
            surface.column(x, z, ground[k + 1] - ground[k - 1], ground[k + w] - ground[k - w]);
            // Depth counts down from the top of each solid run; once the rules give the default block, the rest of the run is default too.
            int depth = 0;
            boolean ruled = false;
            for (int y = minY + height - 1; y >= minY; y--) {
                BlockState st;
                if (column[y - minY] > 0) {
                    depth++;
                    // Bedrock goes only at the lowest y, where the game's overworld rules spread
                    // it over the bottom five layers as a gradient.
                    if (y == minY) st = Blocks.BEDROCK.defaultBlockState();
                    else if (ruled) st = s.defaultBlock();
                    else {
                        st = surface.block(depth, y, minY, water);
                        ruled = st == s.defaultBlock();
                    }
                } else {
                    depth = 0;
                    ruled = false;
                    st = y < sea ? s.defaultFluid() : air;
                }
                if (!st.isAir()) chunk.setBlockState(at.set(x, y, z), st);
            }
            // The game freezes water and lays snow through a biome feature run during decoration,
            // not in the generator.
            if (g < sea && cold(biomes, at.set(x, sea, z), sea)) chunk.setBlockState(at.set(x, sea - 1, z), Blocks.ICE.defaultBlockState());
        }
        // The game's generator places no trees; they come from biome features.
        trees(chunk, ground, b, w, biomes, sea);
        for (int j = 0; j < 16; j++) for (int i = 0; i < 16; i++) {
            int x = x0 + i, z = z0 + j, g = ground[(j + b) * w + i + b];
            if (g >= sea && g < minY + height && chunk.getBlockState(at.set(x, g, z)).isAir() && cold(biomes, at, sea)
                    && !chunk.getBlockState(at.set(x, g - 1, z)).is(Blocks.ICE)) {
                chunk.setBlockState(at.set(x, g, z), Blocks.SNOW.defaultBlockState());
            }
        }
        return chunk;
    }

    private static boolean cold(Function<BlockPos, Holder<Biome>> biomes, BlockPos pos, int sea) {
        return biomes.apply(pos).value().coldEnoughToSnow(pos, sea);
    }

    /** Trees of the plots in and around the chunk, on dry ground: trunks replace anything, leaves only air, over each column's ground (crowns start above the trunk's foot, so never in the sea). */
    private void trees(LevelChunk chunk, int[] ground, int b, int w, Function<BlockPos, Holder<Biome>> biomes, int sea) {
        int x0 = chunk.getPos().x() * 16, z0 = chunk.getPos().z() * 16, grid = OverworldTrees.GRID;
        long seed = random.seed();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int gz = Math.floorDiv(z0 - grid, grid); gz <= Math.floorDiv(z0 + 16 + grid, grid); gz++)
        for (int gx = Math.floorDiv(x0 - grid, grid); gx <= Math.floorDiv(x0 + 16 + grid, grid); gx++) {
            OverworldTrees.Kind kind = OverworldTrees.kind(biomes.apply(at.set(gx * grid + grid / 2, sea, gz * grid + grid / 2)));
            OverworldTrees.Tree t = OverworldTrees.tree(seed, gx, gz, kind);
            if (t == null) continue;
            int foot = ground[(t.z() - z0 + b) * w + t.x() - x0 + b];
            if (foot < sea) continue;
            int top = foot + t.height();
            BlockState leaves = t.second() ? kind.leaves2() : kind.leaves(), log = t.second() ? kind.log2() : kind.log();
            int ring = (int) Math.ceil(kind.radius());
            for (int dz = -ring; dz <= ring; dz++) for (int dx = -ring; dx <= ring; dx++) {
                int x = t.x() + dx, z = t.z() + dz;
                int[] span = x < x0 || z < z0 || x >= x0 + 16 || z >= z0 + 16 ? null : OverworldTrees.crown(kind, t.height(), top, dx, dz);
                if (span == null) continue;
                int g = ground[(z - z0 + b) * w + x - x0 + b];
                for (int y = Math.max(span[0], g); y < Math.min(span[1], top + 1); y++) {
                    if (chunk.getBlockState(at.set(x, y, z)).isAir()) chunk.setBlockState(at, leaves);
                }
            }
            if (t.x() >= x0 && t.z() >= z0 && t.x() < x0 + 16 && t.z() < z0 + 16)
                for (int y = foot; y < top; y++) chunk.setBlockState(at.set(t.x(), y, t.z()), log);
        }
    }

    /** Final density at the cell corners over an area, interpolated to blocks as chunks are filled. */
    private static final class Cells {
        private final int cx0, cz0, ncx, minY, height;
        private final double[][] corners;

        Cells(DensitySampler density, int x, int z, int width, NoiseSettings n) {
            minY = n.minY();
            height = n.height();
            cx0 = Math.floorDiv(x, CELL_XZ);
            cz0 = Math.floorDiv(z, CELL_XZ);
            ncx = Math.floorDiv(x + width - 1, CELL_XZ) - cx0 + 2;
            int ncz = Math.floorDiv(z + width - 1, CELL_XZ) - cz0 + 2, ky = Math.ceilDiv(height, CELL_Y) + 1;
            corners = new double[ncx * ncz][ky];
            for (int j = 0; j < ncz; j++) for (int i = 0; i < ncx; i++)
                density.sampleColumn((cx0 + i) * CELL_XZ, (cz0 + j) * CELL_XZ, minY, CELL_Y, corners[j * ncx + i], 0, ky);
        }

        /** The density of each block up the column x, z from minY: across the cell first along x, then z, then up. */
        void column(int x, int z, double[] out) {
            int i = Math.floorDiv(x, CELL_XZ) - cx0, j = Math.floorDiv(z, CELL_XZ) - cz0;
            double fx = Math.floorMod(x, CELL_XZ) / (double) CELL_XZ, fz = Math.floorMod(z, CELL_XZ) / (double) CELL_XZ;
            double[] c00 = corners[j * ncx + i], c10 = corners[j * ncx + i + 1], c01 = corners[(j + 1) * ncx + i], c11 = corners[(j + 1) * ncx + i + 1];
            for (int y = 0; y < height; y++) {
                int k = y / CELL_Y;
                double lo = mix(c00[k], c10[k], c01[k], c11[k], fx, fz), hi = mix(c00[k + 1], c10[k + 1], c01[k + 1], c11[k + 1], fx, fz);
                out[y] = lo + (hi - lo) * (y % CELL_Y) / CELL_Y;
            }
        }

        private static double mix(double d00, double d10, double d01, double d11, double fx, double fz) {
            double d0 = d00 + (d10 - d00) * fx, d1 = d01 + (d11 - d01) * fx;
            return d0 + (d1 - d0) * fz;
        }
    }
}
