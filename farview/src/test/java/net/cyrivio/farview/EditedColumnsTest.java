/*
 * Builds a flat chunk 128 blocks tall in eight paletted sections, changes chosen columns, and
 * converts it with EditedColumns.convert against hand-built generated columns. Each column is a
 * 16-int record, and its runs are triples of from, to and state id held in one shared array. The
 * first test reads the converted records field by field. The second finds where built and differs
 * flip between true and false. The third lays a converted chunk over a minimal inner source
 * through EditedSource and reads windows at strides 1, 4 and 32, all measured against the flat
 * ground at 64.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.IntPredicate;

import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.junit.jupiter.api.Test;

/** A chunk's blocks turned into columns, whether they differ from the generated ones (built against vanilla, differs against exact sources), and the columns the edited source gives. */
class EditedColumnsTest {
    /**
     * A state counts as tree when it has the log or leaves tag; the predicate is looked up by
     * global state id.
     */
    private static final IntPredicate TREE = i -> Block.stateById(i).is(BlockTags.LOGS) || Block.stateById(i).is(BlockTags.LEAVES);
    /**
     * Solid means a non-empty collision shape, read at the origin of an empty block getter so that
     * no neighbour can change the answer.
     */
    private static final IntPredicate SOLID = i -> !Block.stateById(i).getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    /**
     * Given to built so that stone towers count as natural and cobbled deepslate towers do not, as
     * the second test expects.
     */
    private static final IntPredicate NATURAL = i -> EditedColumns.natural(Block.stateById(i));

    /**
     * The global id of a block's default state, the same id Block::getId gives inside convert, so
     * expected values compare directly with converted ones.
     */
    private static int id(Block b) {
        return Block.getId(b.defaultBlockState());
    }

    /** Flat land from y 0: stone to 61, dirt at 62, grass at 63, so the ground is 64. */
    @SuppressWarnings("unchecked")
    private static EditedColumns.Blocks16 flat() {
        // Eight sections of 16 cover y 0 to 127, and each starts as all air, so only the filled
        // layers hold blocks.
        PalettedContainer<BlockState>[] s = new PalettedContainer[8];
        for (int i = 0; i < 8; i++) s[i] = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
        EditedColumns.Blocks16 b = new EditedColumns.Blocks16(s, 0);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            fill(b, x, z, 0, 62, Blocks.STONE);
            fill(b, x, z, 62, 63, Blocks.DIRT);
            fill(b, x, z, 63, 64, Blocks.GRASS_BLOCK);
        }
        return b;
    }

    private static void fill(EditedColumns.Blocks16 b, int x, int z, int y0, int y1, Block block) {
        // y >> 4 picks the section, and y1 is exclusive, so a fill from 62 to 64 sets y 62 and y
        // 63.
        for (int y = y0; y < y1; y++) b.sections()[y >> 4].getAndSet(x, y, z, block.defaultBlockState());
    }

    /** The generated columns of the flat land; the first {@code trees} columns hold a trunk from 64 to 68. */
    private static FarColumns gen(int trees) {
        // Sixteen ints for each of a chunk's 256 columns, and three run ints for each tree.
        int[] c = new int[256 * 16], runs = new int[3 * trees];
        for (int k = 0; k < 256; k++) {
            int o = k * 16;
            // Ground 64, with grass, dirt and stone as the three layer ids, the same as flat().
            c[o] = 64; c[o + 4] = id(Blocks.GRASS_BLOCK); c[o + 5] = id(Blocks.DIRT); c[o + 6] = id(Blocks.STONE); c[o + 7] = 1;
            // Fields that hold no value here get the same sentinels, Integer.MIN_VALUE or -1, in
            // every column.
            c[o + 9] = c[o + 10] = c[o + 13] = Integer.MIN_VALUE; c[o + 11] = c[o + 12] = -1;
            // Index 14 is the column's first run triple and index 15 its run count, so column k
            // owns triple k: one oak log from 64 to 68.
            if (k < trees) { c[o + 14] = k; c[o + 15] = 1; runs[3 * k] = 64; runs[3 * k + 1] = 68; runs[3 * k + 2] = id(Blocks.OAK_LOG); }
        }
        return new FarColumns(c, runs);
    }

    private static int[] column(EditedColumns.Edit e, int x) {
        // Column x of row z 0 is the 16 ints starting at x * 16; the tests read only row 0 through
        // this helper.
        return Arrays.copyOfRange(e.columns(), x * 16, x * 16 + 16);
    }

    private static int[] runs(EditedColumns.Edit e, int x) {
        int[] c = column(e, x);
        // Slices c[15] triples from triple c[14], so a column with no runs gives an empty array.
        return Arrays.copyOfRange(e.runs(), 3 * c[14], 3 * (c[14] + c[15]));
    }

    @Test
    void convertFindsTheGroundCapWaterAndRunsAboveIt() {
        EditedColumns.Blocks16 b = flat();
        fill(b, 1, 0, 64, 68, Blocks.COBBLED_DEEPSLATE);  // a tower: the new ground
        fill(b, 2, 0, 80, 81, Blocks.COBBLED_DEEPSLATE);  // a roof over air: a run, not ground
        fill(b, 3, 0, 64, 65, Blocks.SNOW);               // a snow layer: the cap
        fill(b, 4, 0, 62, 64, Blocks.WATER);              // a pond dug two deep
        fill(b, 5, 0, 0, 64, Blocks.AIR);                 // nothing left: the generated column
        fill(b, 6, 0, 64, 67, Blocks.OAK_LOG);            // a tree on the grass: runs
        fill(b, 6, 0, 67, 69, Blocks.OAK_LEAVES);
        // gen(6) gives columns 0 to 5 a generated trunk that the blocks don't have, so the results
        // show whether generated runs are kept.
        FarColumns g = gen(6);
        EditedColumns.Edit e = EditedColumns.convert(b, g, Block::getId);

        int[] plain = column(e, 0);
        // Column 0 is untouched: ground 64, no cap (-1), no water (Integer.MIN_VALUE), and the
        // flat layer ids.
        assertArrayEquals(new int[] { 64, -1, Integer.MIN_VALUE, 0, id(Blocks.GRASS_BLOCK), id(Blocks.DIRT), id(Blocks.STONE), 1 },
                Arrays.copyOf(plain, 8));
        // Its generated trunk is gone because the blocks have none there.
        assertEquals(0, plain[15]);
        assertEquals(68, column(e, 1)[0]);
        assertEquals(id(Blocks.COBBLED_DEEPSLATE), column(e, 1)[4]);
        // The roof sits over air, so the ground stays at 64 and the roof becomes one run from 80
        // to 81.
        assertEquals(64, column(e, 2)[0]);
        assertArrayEquals(new int[] { 80, 81, id(Blocks.COBBLED_DEEPSLATE) }, runs(e, 2));
        assertEquals(64, column(e, 3)[0]);
        assertEquals(id(Blocks.SNOW), column(e, 3)[1]);
        assertEquals(id(Blocks.GRASS_BLOCK), column(e, 3)[4]);
        // The pond lowers the ground to 62, index 2 records the water's top at 64, and the water
        // adds no run.
        assertEquals(62, column(e, 4)[0]);
        assertEquals(64, column(e, 4)[2]);
        assertEquals(0, runs(e, 4).length);
        assertEquals(64, column(e, 5)[0]);
        assertEquals(0, column(e, 5)[15], "the generated column's runs are not carried over");
        // The log and the leaves become two runs, in order of height, that meet at 67.
        assertArrayEquals(new int[] { 64, 67, id(Blocks.OAK_LOG), 67, 69, id(Blocks.OAK_LEAVES) }, runs(e, 6));
    }

    /** Towers of a block on the first n columns, 4 high. */
    private static EditedColumns.Edit towers(Block block, int n) {
        EditedColumns.Blocks16 b = flat();
        // k % 16 and k / 16 place the towers along x first, so three towers fill x 0 to 2 of row z
        // 0.
        for (int k = 0; k < n; k++) fill(b, k % 16, k / 16, 64, 68, block);
        return EditedColumns.convert(b, gen(0), Block::getId);
    }

    @Test
    void vanillaCountsOnlyBuiltBlocksAndDeepDigsWhileExactSourcesCountAnyChange() {
        EditedColumns.Edit cobbled = towers(Blocks.COBBLED_DEEPSLATE, 3), stone = towers(Blocks.STONE, 3);
        // Three cobbled towers count as built, and two do not, so the limit lies between two
        // columns and three.
        assertTrue(EditedColumns.built(cobbled, gen(0), TREE, SOLID, NATURAL));
        assertTrue(EditedColumns.differs(cobbled, gen(0), true, TREE, SOLID));
        assertFalse(EditedColumns.built(stone, gen(0), TREE, SOLID, NATURAL), "stone is natural");
        assertTrue(EditedColumns.differs(stone, gen(0), true, TREE, SOLID), "but raised");
        EditedColumns.Edit two = towers(Blocks.COBBLED_DEEPSLATE, 2);
        assertFalse(EditedColumns.built(two, gen(0), TREE, SOLID, NATURAL));
        assertFalse(EditedColumns.differs(two, gen(0), true, TREE, SOLID));

        // Twelve trees felled: only an exact source counts them.
        EditedColumns.Edit bare = towers(Blocks.STONE, 0);
        // With the flag true, twelve generated trunks missing from the blocks make the chunk
        // differ and eleven do not; with the flag false, felled trees are not counted.
        assertTrue(EditedColumns.differs(bare, gen(12), true, TREE, SOLID));
        assertFalse(EditedColumns.differs(bare, gen(12), false, TREE, SOLID));
        assertFalse(EditedColumns.differs(bare, gen(11), true, TREE, SOLID));
        assertFalse(EditedColumns.built(bare, gen(12), TREE, SOLID, NATURAL));

        // Half the chunk dug: two deep differs, eight deep is built too.
        for (int depth : new int[] { 2, 8 }) {
            EditedColumns.Blocks16 b = flat();
            // Columns 0 to 127 are half the chunk; clearing from 64 - depth lowers their ground by
            // depth.
            for (int k = 0; k < 128; k++) fill(b, k % 16, k / 16, 64 - depth, 64, Blocks.AIR);
            EditedColumns.Edit dug = EditedColumns.convert(b, gen(0), Block::getId);
            assertTrue(EditedColumns.differs(dug, gen(0), true, TREE, SOLID));
            // Both depths differ, but only the eight-deep dig counts as built.
            assertEquals(depth == 8, EditedColumns.built(dug, gen(0), TREE, SOLID, NATURAL));
        }
    }

    @Test
    void theEditedSourceLaysAnEditOverTheGeneratedColumnsUpToChunkStrides() {
        FarColumns g = gen(0);
        FarSource inner = new FarSource() {
            // Gives the generated columns cut to n * n records for any position or stride, with
            // one empty run triple, so any ground other than 64 must come from the edit.
            public FarColumns lod(int x, int z, int n, int stride) { return new FarColumns(Arrays.copyOf(g.columns(), n * n * 16), new int[3]); }
            public int stateCount() { return 100; }
            public BlockState state(int id) { return Block.stateById(id); }
            public Biome biome(int id) { return null; }
            public int[] trees(int x, int z, int n, int stride) { return new int[0]; }
            public String describe() { return "flat"; }
        };
        EditedColumns.Edit[] held = new EditedColumns.Edit[1];
        EditedSource source = new EditedSource(inner, new EditedSource.Edits() {
            public boolean isEmpty() { return held[0] == null; }
            // Only chunk 1, 0 holds an edit, and only once held[0] is set; until then isEmpty
            // returns true.
            public EditedColumns.Edit get(int x, int z) { return x == 1 && z == 0 ? held[0] : null; }
            public Long changed() { return null; }
        });
        EditedColumns.Blocks16 b = flat();
        for (int k = 0; k < 3; k++) fill(b, k, 0, 64, 68, Blocks.COBBLED_DEEPSLATE);
        fill(b, 5, 0, 80, 81, Blocks.COBBLED_DEEPSLATE);
        // Converted with the source's own id mapping, so the edit's ids resolve through
        // source.state.
        held[0] = EditedColumns.convert(b, g, source::id);

        // Chunk 1, 0 seen from x 8: its first column is the 9th, the roof's the 14th.
        FarColumns near = source.lod(8, 0, 16, 1);
        assertEquals(64, near.columns()[7 * 16]);
        assertEquals(68, near.columns()[8 * 16]);
        assertEquals(Blocks.COBBLED_DEEPSLATE, source.state(near.columns()[8 * 16 + 4]).getBlock());
        // Index 14 of record 13 is the roof column's first triple in near.runs().
        int r = near.columns()[13 * 16 + 14];
        assertArrayEquals(new int[] { 80, 81, source.id(Blocks.COBBLED_DEEPSLATE.defaultBlockState()) }, Arrays.copyOfRange(near.runs(), 3 * r, 3 * r + 3));
        // At stride 4 from x 16, the first record covers x 16 to 19, where three towers stand, so
        // its ground is 68.
        assertEquals(68, source.lod(16, 0, 4, 4).columns()[0], "a wider block rises to the edit's ground");
        assertEquals(64, source.lod(0, 0, 2, 32).columns()[0], "past chunk strides the base stays");
    }
}
