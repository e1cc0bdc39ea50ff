package net.cyrivio.farview;

import static net.cyrivio.farview.api.FarColumns.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Edits laid over an add-on's source, whose state ids are its own: ids, columns, runs and trees. */
class EditedSourceTest {
    /** An add-on's land: ground 70 of its state 0 (grass), biome 1, one run of its state 1 (oak log) on every column. */
    private static final BlockState[] OWN = {Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState()};
    private static final FarSource ADDON = new FarSource() {
        @Override public FarColumns lod(int x0, int z0, int n, int stride) {
            int[] c = new int[n * n * INTS], runs = new int[n * n * 3];
            for (int k = 0; k < n * n; k++) {
                int o = k * INTS;
                c[o + GROUND] = 70;
                c[o + BIOME] = 1;
                c[o + RUNS_FROM] = k;
                c[o + RUNS] = 1;
                runs[3 * k] = 70; runs[3 * k + 1] = 71; runs[3 * k + 2] = 1;
            }
            return new FarColumns(c, runs);
        }
        @Override public int stateCount() { return OWN.length; }
        @Override public BlockState state(int id) { return OWN[id]; }
        @Override public Biome biome(int id) { return null; }
        // One tree outside the edited chunk, one on the edit's trunk, one where the edit has none.
        @Override public int[] trees(int x0, int z0, int n, int stride) {
            return new int[] {-5, 70, -5, 0, 0, 0, 0, 0, 1, 0,  3, 70, 3, 0, 0, 0, 0, 0, 1, 0,  8, 70, 8, 0, 0, 0, 0, 0, 1, 0};
        }
        @Override public String describe() { return "an add-on"; }
    };

    @Test
    void editsOverAnAddOnKeepItsIdsApartFromTheGamesAndPointRunsPastItsOwn() {
        // Chunk 0, 0 is built over: obsidian ground at 72 everywhere, a log from 72 to 77 at 3, 3.
        int[] cols = new int[256 * INTS];
        EditedColumns.Edit edit = new EditedColumns.Edit(cols, new int[3]);
        EditedSource s = new EditedSource(ADDON, new EditedSource.Edits() {
            @Override public boolean isEmpty() { return false; }
            @Override public EditedColumns.Edit get(int x, int z) { return x == 0 && z == 0 ? edit : null; }
            @Override public Long changed() { return null; }
        });
        int obsidian = s.id(Blocks.OBSIDIAN.defaultBlockState()), log = s.id(Blocks.OAK_LOG.defaultBlockState());
        for (int k = 0; k < 256; k++) {
            int o = k * INTS;
            cols[o + GROUND] = 72;
            cols[o + CAP] = -1;
            cols[o + SURFACE] = cols[o + SOIL] = cols[o + ROCK] = obsidian;
        }
        cols[(3 * 16 + 3) * INTS + RUNS] = 1;
        System.arraycopy(new int[] {72, 77, log}, 0, edit.runs(), 0, 3);

        // The add-on's ids stay its own; the game's states come after them.
        assertEquals(OWN.length + Block.BLOCK_STATE_REGISTRY.size(), s.stateCount());
        assertSame(OWN[1], s.state(1));
        assertEquals(Blocks.OBSIDIAN.defaultBlockState(), s.state(obsidian));

        // Full detail over x, z -4 to 19: edited columns take the edit with the add-on's biome; runs go after the add-on's.
        int n = 24;
        FarColumns lod = s.lod(-4, -4, n, 1);
        int[] c = lod.columns(), r = lod.runs();
        int inside = ((3 + 4) * n + 3 + 4) * INTS, outside = (2 * n + 2) * INTS;
        assertEquals(72, c[inside + GROUND]);
        assertEquals(Blocks.OBSIDIAN.defaultBlockState(), s.state(c[inside + SURFACE]));
        assertEquals(1, c[inside + BIOME]);
        assertEquals(n * n, c[inside + RUNS_FROM]);
        assertArrayEquals(new int[] {72, 77, log}, Arrays.copyOfRange(r, 3 * n * n, 3 * n * n + 3));
        assertEquals(70, c[outside + GROUND]);
        assertArrayEquals(new int[] {70, 71, 1}, Arrays.copyOfRange(r, 3 * c[outside + RUNS_FROM], 3 * c[outside + RUNS_FROM] + 3));

        // Coarser: a far block over the edit rises to it; past the widest stride the add-on's own columns come back.
        int[] far = s.lod(-8, 0, 4, 4).columns();
        assertEquals(70, far[GROUND]);
        assertEquals(72, far[2 * INTS + GROUND]);
        assertEquals(Blocks.OBSIDIAN.defaultBlockState(), s.state(far[2 * INTS + SURFACE]));
        assertEquals(70, s.lod(0, 0, 4, 32).columns()[GROUND]);

        // A tree in the edited chunk stays only on the edit's trunk.
        int[] t = s.trees(-16, -16, 8, 4);
        assertArrayEquals(new int[] {-5, 3}, new int[] {t[0], t[10]});
        assertEquals(20, t.length);
    }
}
