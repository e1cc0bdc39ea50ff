/*
 * Checks the quads DhMesh builds for a ground tile, a band tile and a tree square, and the
 * first-fit allocation of Spans. Each mesh test builds its input by hand, then reads the ranges
 * array as pairs of first quad and quad count, one pair for each piece, and decodes chosen
 * vertices with vertex() to check their place, material and facing. The Spans test traces take and
 * give over a 100-unit pool.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.game.BlockAssets;

/** What the shader path uploads: DhMesh's quads for a ground tile, a band tile and a tree square, each in runs by
 *  the piece it covers; and the first-fit room of DhBuffer's pages. */
class ShaderMeshTest {
    static {
        // Runs once, when the class is loaded, before any test.
        BlockAssets.load(new Minecraft(new File(".")));
    }

    /** A quad's vertex: x, y, z, material, facing. */
    private static int[] vertex(int[] quads, int q, int v) {
        // A vertex starts at its quad's offset plus its own offset within the quad.
        int at = q * DhMesh.QUAD_INTS + v * DhMesh.VERTEX_INTS;
        // Unpacks the vertex: x is in the low 16 bits less 512, y in the high 16 bits less 64, z
        // in the next int's low 16 bits less 512, the material in the fourth int's low byte and
        // the facing in its remaining bits. The third int is not read.
        return new int[] {(quads[at] & 0xFFFF) - 512, (quads[at] >>> 16) - 64, (quads[at + 1] & 0xFFFF) - 512,
                quads[at + 3] & 0xFF, quads[at + 3] >> 8};
    }

    @Test
    void groundSlicesRunOneAfterAnotherWithTheWaterAfterAllOfThem() {
        // Spacing 4: flat at 64 west of sample 16, then rising 8 a sample; the 4 x 4 samples in the north-west corner
        // under 3 blocks of water.
        float[] heights = new float[1024];
        // info holds the material from bit 25 up, a water flag at bit 24 and the water's depth,
        // here 3, from bit 16.
        int[] info = new int[1024];
        for (int i = 0; i < 1024; i++) {
            // The samples are 32 by 32, in rows: i = 37 is x = 5, z = 1.
            int x = i % 32, z = i / 32;
            // x = 16 gives 72 and x = 31 gives 192.
            heights[i] = x < 16 ? 64 : 64 + 8 * (x - 15);
            info[i] = DhMesh.MAT_GRASS << 25 | (x < 4 && z < 4 ? 1 << 24 | 3 << 16 : 0);
        }
        int[] none = new int[1024];
        FarSampler.Tile tile = new FarSampler.Tile(0, 0, 0, heights, new float[1024], none, none, info, none);
        DhMesh.Terrain t = DhMesh.terrain(tile, null, null, null, 4, false, new FarColors(16));

        // 64 pieces. Ground piece k starts at quad 32k and holds 32 quads. Water piece 0 holds all
        // 16 water quads after the 2048 ground quads, and every other water piece is empty and
        // starts at the end.
        for (int k = 0; k < 64; k++) {
            assertArrayEquals(new int[] {32 * k, 32}, Arrays.copyOfRange(t.ground(), 2 * k, 2 * k + 2), "16 cells and their skirts");
            assertArrayEquals(k == 0 ? new int[] {64 * 32, 16} : new int[] {64 * 32 + 16, 0}, Arrays.copyOfRange(t.water(), 2 * k, 2 * k + 2), "water after the ground");
        }
        // 2048 ground quads plus 16 water quads.
        assertEquals((64 * 32 + 16) * DhMesh.QUAD_INTS, t.quads().length);
        assertArrayEquals(new int[] {2, 61, 2, DhMesh.MAT_GRASS, DhMesh.UP}, vertex(t.quads(), 0, 0), "the floor under the water");
        assertArrayEquals(new int[] {2, 64, 2, DhMesh.MAT_WATER, DhMesh.UP}, vertex(t.quads(), 64 * 32, 0), "the water's top");
        // Piece 45 is the sixth column and sixth row of 4 x 4 samples, so it starts at sample 20.
        // Its first quad faces west at x = 20 * 4 + 2 = 82, with a height of 64 + 8 * (20 - 15) =
        // 104.
        int cliff = t.ground()[2 * (5 * 8 + 5)];
        assertArrayEquals(new int[] {82, 104, 82, DhMesh.MAT_STONE, DhMesh.WEST}, vertex(t.quads(), cliff, 0), "a steep cell: rock facing downhill");
    }

    @Test
    void bandTopsAndWallsKeepTheirPlacesSectionBySection() {
        StepWorld world = new StepWorld(false);
        FarBand band = new FarBand(world, new FarColors(world.stateCount() + 2), Runnable::run, 1, 1, 0, 0, 16, true);
        band.schedule(8, 8, 0, 1, 0, true);
        FarBand.Tile tile = null;
        // Drains every tile the band has made and keeps the one at 0, 0.
        for (FarBand.Tile t; (t = band.poll()) != null; ) if (t.tx() == 0 && t.tz() == 0) tile = t;
        DhMesh.Band dh = tile.dh();
        assertEquals(tile.count(), dh.solid(), "a quad a face");
        assertEquals(0, dh.water());
        int tops = 0, area = 0;
        for (int k = 0; k < 16; k++) {
            int first = dh.ranges()[2 * k];
            // 16 sections in a 4 x 4 grid, each one starting where the one before it ended.
            assertEquals(k == 0 ? 0 : dh.ranges()[2 * k - 2] + dh.ranges()[2 * k - 1], first, "sections one after another");
            for (int q = first; q < first + dh.ranges()[2 * k + 1]; q++) {
                int[] a = vertex(dh.quads(), q, 0), c = vertex(dh.quads(), q, 2);
                // Gets the section from the first vertex: x / 16 and z / 16, each capped at 3,
                // with the column plus 4 times the row. A quad at x 40, z 20 is in section 2 + 4 =
                // 6.
                assertEquals(k, Math.min(3, a[0] / 16) + 4 * Math.min(3, a[2] / 16), "in its section");
                if (a[4] == DhMesh.UP) {
                    tops++;
                    // Vertices 0 and 2 are opposite corners, so these differences give the top's
                    // area.
                    area += (c[0] - a[0]) * (c[2] - a[2]);
                    // Tops are at 64, or at 67 from x = 32 on the step.
                    assertEquals(a[0] >= 32 ? 67 : 64, a[1], "a top at its ground");
                } else assertArrayEquals(new int[] {32, DhMesh.WEST}, new int[] {a[0], a[4]}, "the step's wall");
            }
        }
        assertEquals(16, tops);
        // The tops cover exactly 64 x 64, so they neither overlap nor leave a gap.
        assertEquals(64 * 64, area);
    }

    @Test
    void treesGoToTheirSquaresAsBoxesFewerWhenSimple() {
        // A two-tier tree, a three-layer one and a short dead stem: x, y, z, height, crown base, radius, form.
        float[] g = {10, 70, 10, 12, 4, 2, 0, 0, 130, 70, 200, 12, 4, 2, 1, 0, 250, 70, 250, 5, 0, 0, 8, 0};
        // Three trees of 8 ints each. With pieces of 64 blocks, x 10, z 10 lies in piece 0, x 130,
        // z 200 in piece 2 + 4 * 3 = 14, and x 250, z 250 in piece 15.
        FarTrees.Tile square = new FarTrees.Tile(0, 0, 3, g, new int[6]);
        DhMesh.Trees full = DhMesh.trees(square, false), simple = DhMesh.trees(square, true);
        int[] fullRanges = new int[32], simpleRanges = new int[32];
        // Only the pieces holding a tree get a count: 15 quads in piece 0, 20 in piece 14 and 5 in
        // piece 15. The empty pieces 1 to 13 all start at 15, after piece 0.
        fullRanges[1] = 15;
        fullRanges[28] = 15;
        fullRanges[29] = 20;
        fullRanges[30] = 35;
        fullRanges[31] = 5;
        // In the simple form each tree has 5 quads and the stem has none, so piece 15 starts at 10
        // with a count of 0.
        simpleRanges[1] = 5;
        simpleRanges[28] = simpleRanges[29] = 5;
        simpleRanges[30] = 10;
        for (int k = 2; k < 28; k += 2) {
            fullRanges[k] = 15;
            simpleRanges[k] = 5;
        }
        assertArrayEquals(fullRanges, full.ranges(), "trunk and two tiers; trunk and three layers; the stem");
        assertArrayEquals(simpleRanges, simple.ranges(), "one crown column each; the short stem left out");
        // 15 + 20 + 5 quads.
        assertEquals(40 * DhMesh.QUAD_INTS, full.quads().length);
        assertArrayEquals(new int[] {9, 76, 9, DhMesh.MAT_WOOD, DhMesh.UP}, vertex(full.quads(), 0, 0), "the trunk's top");
        assertEquals(DhMesh.MAT_LEAVES, vertex(full.quads(), 5, 0)[3]);
    }

    @Test
    void spansTakeTheFirstRoomThatFitsAndJoinWhatIsGivenBack() {
        // A pool of 100 units, all in one room.
        Spans s = new Spans(100);
        assertEquals(0, s.take(30));
        assertEquals(30, s.take(30));
        assertEquals(60, s.take(30));
        assertEquals(-1, s.take(20), "10 left");
        s.give(0, 30);
        s.give(60, 30);
        // The rooms are now 0 to 30, and 60 to 100, which joins the returned 60 to 90 with the 10
        // left at the end. A request for 40 does not fit at 0, so it goes to 60.
        assertEquals(60, s.take(40), "past the room too small, into the room joined with the 10 at the end");
        s.give(60, 40);
        s.give(30, 30);
        // Giving back 30 to 60 joins it to 0 to 30 and to the returned 60 to 100, which makes one
        // room of 100.
        assertEquals(0, s.take(100), "joined on both sides");
    }
}
