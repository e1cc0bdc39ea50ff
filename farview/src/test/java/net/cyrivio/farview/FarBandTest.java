/*
 * Runs FarBand and FarTrees on a StepWorld whose ground, by the first test's checks, is at 64
 * below x 32 and at 67 from x 32. Runnable::run as the executor does each job during schedule, so
 * poll sees the results at once. The first test decodes the packed faces of one tile. The second
 * makes the world refuse a read and checks that scheduling again fills the gap. The third checks
 * which tint and sprite FarColors chooses for several blocks.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.game.BlockAssets;

/** The band's faces over a step in the ground, and the tint kinds FarColors tells from the block models. */
class FarBandTest {
    static {
        // The block assets load once for the whole class, before any tile or tint reads a model.
        BlockAssets.load(new Minecraft(new File(".")));
    }

    @Test
    void tileTopsStopAtChunkEdgesAndWallsStepDownToTheLowerNeighbour() {
        StepWorld world = new StepWorld(false);
        FarBand band = new FarBand(world, new FarColors(world.stateCount() + 2), Runnable::run, 1, 1, 0, 0, 64, false);
        band.schedule(32, 32, 0, 1, 0, true);
        FarBand.Tile tile = null;
        int tiles = 0;
        // Polls until nothing is left and keeps the tile at tile coordinates 0, 0, the one under
        // the player at 32, 32.
        for (FarBand.Tile t; (t = band.poll()) != null; tiles++) if (t.tx() == 0 && t.tz() == 0) tile = t;
        assertEquals(9, tiles, "the tile the player stands on and its eight neighbours, within 64 blocks");
        // A second schedule after all tiles were taken is followed by whole() returning true.
        band.schedule(32, 32, 0, 1, 0, true);
        assertTrue(band.whole());

        int tops = 0, topArea = 0, wallArea = 0, other = 0;
        for (int f = 0; f < tile.count(); f++) {
            int q0 = tile.faces()[4 * f], q1 = tile.faces()[4 * f + 1];
            // Each face is four ints. The first int packs x in bits 0 to 6, z in bits 7 to 13 and
            // the direction in bits 14 to 16. The second packs y + 64 in 12 bits, the width in 9
            // bits from bit 12 and the height from bit 21.
            int x = q0 & 127, z = q0 >> 7 & 127, dir = q0 >> 14 & 7, y = (q1 & 0xFFF) - 64, w = q1 >> 12 & 511, h = q1 >>> 21;
            if (dir == FarBand.UP) {
                tops++;
                topArea += w * h;
                // A top never crosses a chunk line: at x 20 its width can be 12 at most.
                assertTrue(w <= 16 - x % 16 && h <= 16 - z % 16, "a top within its chunk");
                assertEquals(x >= 32 ? 67 : 64, y, "a top at its ground");
            } else if (dir == FarBand.WEST) {
                // The step's face toward x = 31: the grass block, then the soil down to the lower ground.
                assertEquals(32, x);
                assertTrue(y >= 64 && y + h <= 67);
                wallArea += w * h;
            } else other++;
        }
        // Sixteen tops covering 64 by 64 means the tile spans four by four chunks, each chunk
        // merged into one rectangle.
        assertEquals(16, tops, "one top a chunk");
        assertEquals(64 * 64, topArea);
        // The wall runs 64 along z and 3 high, from 64 to 67.
        assertEquals(64 * 3, wallArea, "the step's wall");
        assertEquals(0, other, "no other faces");
    }

    @Test
    void tilesAndTreesWhoseReadTheSourceRefusedAreAskedForAgain() {
        StepWorld world = new StepWorld(false);
        FarColors colors = new FarColors(world.stateCount() + 2);
        FarBand band = new FarBand(world, colors, Runnable::run, 1, 1, 0, 0, 64, false);
        // One read is refused, so the first round misses that group's tiles and the second round
        // asks for them again.
        world.refusals.set(1);
        int tiles = 0;
        for (int round = 0; round < 2; round++) {
            band.schedule(32, 32, 0, 1, 0, true);
            while (band.poll() != null) tiles++;
        }
        band.schedule(32, 32, 0, 1, 0, true);
        assertEquals(9, tiles, "the refused group's tiles too");
        assertTrue(band.whole());

        FarTrees trees = new FarTrees(world, colors, Runnable::run, 1, 64);
        world.refusals.set(1);
        // Twenty rounds give the tree squares repeated chances after the refusal.
        for (int round = 0; round < 20; round++) {
            trees.schedule(32, 32, 0, 1, 0);
            while (trees.poll() != null) {}
        }
        assertEquals(0, trees.missing, "the refused square too");
    }

    @Test
    void tintsAreTheBiomesGrassFoliageAndWaterOrTheBlocksOwn() {
        StepWorld world = new StepWorld(false);
        FarColors colors = new FarColors(world.stateCount() + 2);
        // A second biome with its own grass, foliage and water colours shows that the tint follows
        // the biome and is not a fixed value.
        Biome other = new Biome(0.2f, 0x80B497, 0x60A17B, 0x3D57D6);
        for (Biome b : new Biome[]{StepWorld.BIOME, other}) {
            assertEquals(b.getGrassColor(0, 0), colors.tint(world, id(Blocks.GRASS_BLOCK), b, 0, 0), "grass");
            assertEquals(b.getFoliageColor(), colors.tint(world, id(Blocks.OAK_LEAVES), b, 0, 0), "foliage");
            assertEquals(b.getWaterColor(), colors.tint(world, id(Blocks.WATER), b, 0, 0), "water, whose model has no quads");
            assertEquals(0xFFFFFF, colors.tint(world, id(Blocks.STONE), b, 0, 0), "untinted");
            assertEquals(Minecraft.getInstance().getBlockColors().getTintSource(Blocks.SPRUCE_LEAVES.defaultBlockState(), 0)
                    .color(Blocks.SPRUCE_LEAVES.defaultBlockState()), colors.tint(world, id(Blocks.SPRUCE_LEAVES), b, 0, 0), "the block's own");
        }
        // The grass block's sides are not tinted; its top is.
        assertEquals(0xFFFFFF, colors.sideTint(world, id(Blocks.GRASS_BLOCK), other, 0, 0));
        // Separate sprites for the top and the side show that the grass block's two faces are
        // looked up on their own.
        assertTrue(colors.sprite(world, id(Blocks.GRASS_BLOCK)) != colors.sideSprite(world, id(Blocks.GRASS_BLOCK)));
    }

    private static int id(Block b) {
        return Block.getId(b.defaultBlockState());
    }
}
