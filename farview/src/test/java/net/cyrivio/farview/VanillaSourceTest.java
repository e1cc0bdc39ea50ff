package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.cyrivio.farview.api.FarColumns;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;

import standin.launch.Launch;

/** VanillaSource's ground against the generator's, and a shore chunk against its columns; through the real Mixin, which VanillaSource's rule context needs. */
class VanillaSourceTest {
    @Test
    void groundIsTheGeneratorsAndAShoreChunkMatchesItsColumns() throws Exception {
        // The checks run in the launched class: classes seen from here are untransformed copies.
        Launch.run("SERVER", List.of("sprezfarview.mixins.json"), Checks.class.getName(), new String[0]);
    }

    public static final class Checks {
        public static void main(String[] args) {
            long seed = 12345;
            NoiseBasedChunkGenerator gen = NoiseBasedChunkGenerator.overworld(seed);
            RandomState random = gen.randomState();
            Path none = Path.of("unused");
            ServerLevel level = new ServerLevel(new MinecraftServer(none), Level.OVERWORLD, new RegistryAccess(gen.getBiomeSource().registry()),
                    gen.getMinY(), gen.getGenDepth(), gen.getSeaLevel(), new ServerChunkCache(new ChunkMap(none), gen, random), seed,
                    new ServerLevel.RespawnData(BlockPos.ZERO));
            VanillaSource source = new VanillaSource(level, gen);
            int sea = gen.getSeaLevel();

            // The first chunk east of the origin whose row z = 8 runs from sea to land or back.
            int cx = 0;
            while ((base(gen, level, cx * 16, 8) < sea) == (base(gen, level, cx * 16 + 15, 8) < sea)) cx++;
            int x0 = cx * 16, z0 = 0;

            // Stride 1 over the chunk and 16 blocks around it, then stride 4 over 128 blocks: the ground is the generator's.
            FarColumns near = source.lod(x0 - 16, z0 - 16, 48, 1);
            int off = 0;
            for (int j = 0; j < 48; j++) for (int i = 0; i < 48; i++)
                if (near.columns()[(j * 48 + i) * 16] != base(gen, level, x0 - 16 + i, z0 - 16 + j)) off++;
            int[] wide = source.lod(x0 - 64, z0 - 64, 32, 4).columns();
            for (int j = 0; j < 32; j++) for (int i = 0; i < 32; i++)
                if (wide[(j * 32 + i) * 16] != base(gen, level, x0 - 62 + 4 * i, z0 - 62 + 4 * j)) off++;
            assertEquals(0, off, "columns whose ground differs from getBaseHeight");

            // The generated chunk: the lod's surface block under each column's ground, sea water (ice when frozen) over
            // the wet ones up to sea level, and the tree runs' blocks.
            LevelChunk chunk = gen.makeChunk(level, new ChunkPos(cx, 0));
            int[] c = near.columns(), runs = near.runs();
            int wet = 0, runsChecked = 0;
            for (int j = 16; j < 32; j++) for (int i = 16; i < 32; i++) {
                int o = (j * 48 + i) * 16, x = x0 - 16 + i, z = z0 - 16 + j, g = c[o];
                assertEquals(source.state(c[o + FarColumns.SURFACE]), chunk.getBlockState(new BlockPos(x, g - 1, z)), "surface at " + x + " " + z);
                assertEquals(g < sea ? sea : Integer.MIN_VALUE, c[o + FarColumns.WATER], "water over " + x + " " + z);
                if (g < sea) {
                    wet++;
                    for (int y = g; y < sea; y++) {
                        boolean ice = y == sea - 1 && c[o + FarColumns.ICE] == 1;
                        assertEquals(ice ? Blocks.ICE : Blocks.WATER, chunk.getBlockState(new BlockPos(x, y, z)).getBlock(), "sea at " + x + " " + y + " " + z);
                    }
                    assertTrue(chunk.getBlockState(new BlockPos(x, sea, z)).getFluidState().isEmpty(), "the sea's top at " + x + " " + z);
                }
                for (int r = c[o + FarColumns.RUNS_FROM]; r < c[o + FarColumns.RUNS_FROM] + c[o + FarColumns.RUNS]; r++)
                    for (int y = runs[3 * r]; y < runs[3 * r + 1]; y++, runsChecked++)
                        assertEquals(source.state(runs[3 * r + 2]), chunk.getBlockState(new BlockPos(x, y, z)), "tree block at " + x + " " + y + " " + z);
            }
            assertTrue(wet > 0 && wet < 256, "the chunk is on a shore: " + wet + " wet columns");
            System.out.println("VanillaSourceTest: shore chunk " + cx + " 0, " + (48 * 48 + 32 * 32) + " columns on the generator's ground, "
                    + wet + " wet columns, " + runsChecked + " tree blocks as generated");
        }

        private static int base(NoiseBasedChunkGenerator gen, ServerLevel level, int x, int z) {
            return gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, gen.randomState());
        }
    }
}
