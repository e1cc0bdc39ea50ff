/*
 * Drives FarSampler against a world whose every column read blocks on a semaphore until the test
 * releases it, and which records the tile each read belongs to. The tests call schedule with a
 * camera position, wait for a count of reads with await, and collect results with drain. They read
 * windowX and the 64-bit ready mask directly to see where the window sits and which tiles are in.
 * Every test releases plenty of permits before close, so no reader is left blocked.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import net.cyrivio.farview.api.FarColumns;

import org.junit.jupiter.api.Test;

/** FarSampler's windows follow the camera by whole tiles, late tiles of a window left behind are dropped, and
 *  the tiles ahead are sampled before those behind; each schedule asks for the best-ranked tiles not yet asked for. One level of 128-block tiles: the camera starts in tile (0, 0). */
class FarSamplerTest {
    /** Holds every read until let go; the tiles read, in the order they were asked for. */
    static final class Held extends StepWorld {
        /**
         * Synchronized because the sampler's reader threads append while the test thread reads.
         */
        final List<List<Integer>> reads = Collections.synchronizedList(new ArrayList<>());
        final Semaphore go = new Semaphore(0);

        Held() { super(true); }

        @Override public FarColumns lod(int x0, int z0, int m, int s) {
            // Adding one step s before dividing by 32 steps turns the read's corner into its tile
            // index. A corner one step short of a tile edge, such as x0 = -s, lands in tile 0.
            reads.add(List.of(Math.floorDiv(x0 + s, 32 * s), Math.floorDiv(z0 + s, 32 * s)));
            // Each read waits here, so the test decides when it finishes.
            go.acquireUninterruptibly();
            return super.lod(x0, z0, m, s);
        }
    }

    private static void await(Held world, int reads) throws InterruptedException {
        // Waits up to about five seconds, then needs the count exact, so extra reads fail as well.
        for (int i = 0; i < 500 && world.reads.size() < reads; i++) Thread.sleep(10);
        assertEquals(reads, world.reads.size());
    }

    /** Polls until n tiles came or half a second after the last came. */
    private static List<FarSampler.Tile> drain(FarSampler sampler, int n) throws InterruptedException {
        List<FarSampler.Tile> out = new ArrayList<>();
        for (int i = 0; i < 50 && out.size() < n; i++) {
            // An arrival resets the counter, so the half second runs from the last tile. A poll
            // result that is not a tile is passed over.
            if (sampler.poll() instanceof FarSampler.Tile t) { out.add(t); i = 0; }
            else Thread.sleep(10);
        }
        return out;
    }

    @Test
    void windowsMoveByWholeTilesAndDropTilesTheyLeft() throws Exception {
        Held world = new Held();
        FarSampler sampler = new FarSampler(world, 1, 4, false);
        int most = 2 * sampler.threads;
        sampler.schedule(64, 64, 0, 1, 0);
        // Camera x 64 is in tile 0, so the eight-tile window runs from -4 to 3, with middle tiles
        // -1 and 0.
        assertEquals(-4, sampler.windowX[0]);
        await(world, sampler.threads);
        sampler.schedule(-64, 64, 0, 1, 0);
        assertEquals(-4, sampler.windowX[0], "the camera still in the window's two middle tiles");
        // x -400 is in tile floorDiv(-400, 128) = -4, outside tiles -1 and 0. The window is
        // expected to move to -8 through -1, which puts -5 and -4 in the middle.
        sampler.schedule(-400, 64, 0, 1, 0);
        assertEquals(-8, sampler.windowX[0], "the camera four tiles west");
        world.go.release(most);
        List<FarSampler.Tile> kept = drain(sampler, most);
        assertTrue(kept.size() < most, "the tiles east of the new window are dropped");
        for (FarSampler.Tile t : kept) assertTrue(t.tx() >= -8 && t.tx() < 0, "a kept tile in the window");
        long ready = sampler.ready[0];
        // Bit floorMod(tz, 8) * 8 + floorMod(tx, 8) of ready marks a tile as in: tile (-8, 0) is
        // bit 0 and tile (-1, 0) is bit 7.
        for (FarSampler.Tile t : kept) assertTrue((ready >> (Math.floorMod(t.tz(), 8) * 8 + Math.floorMod(t.tx(), 8)) & 1) != 0);
        // Frees any read still waiting, so close is not held up by a blocked reader.
        world.go.release(1000);
        sampler.close();
    }

    @Test
    void aTileWhoseReadTheWorldRefusedIsAskedForAgain() throws Exception {
        Held world = new Held();
        world.go.release(1000);
        // The world refuses one read. The loop reschedules until every bit of ready is set, for at
        // most 64 rounds.
        world.refusals.set(1);
        FarSampler sampler = new FarSampler(world, 1, 4, false);
        for (int r = 0; r < 64 && sampler.ready[0] != -1L; r++) {
            sampler.schedule(64, 64, 0, 1, 0);
            drain(sampler, 2 * sampler.threads);
        }
        assertEquals(-1L, sampler.ready[0], "the window whole, the refused tile too");
        sampler.close();
    }

    @Test
    void tilesAheadAreSampledBeforeTilesBehind() throws Exception {
        Held world = new Held();
        world.go.release(1000);
        FarSampler sampler = new FarSampler(world, 1, 4, false);
        Map<List<Integer>, Integer> round = new HashMap<>();
        Set<List<Integer>> seen = new HashSet<>();
        // The camera stays at (64, 64) in tile (0, 0) with the same arguments each round, and
        // tiles at positive z count as ahead.
        for (int r = 0; round.size() < 64; r++) {
            int before = world.reads.size();
            sampler.schedule(64, 64, 0, 1, 0);
            // Each schedule is expected to ask for 2 × threads tiles, or fewer once the window's
            // 64 run short.
            int asked = Math.min(2 * sampler.threads, 64 - round.size());
            await(world, before + asked);
            for (List<Integer> t : world.reads.subList(before, before + asked)) {
                assertTrue(seen.add(t), "each tile sampled once");
                round.put(t, r);
            }
            assertEquals(asked, drain(sampler, asked).size());
        }
        sampler.schedule(64, 64, 0, 1, 0);
        assertEquals(-1L, sampler.ready[0], "the window whole");
        assertEquals(0, round.get(List.of(0, 0)), "the camera's own tile first");
        for (int d = 1; d <= 3; d++)
            assertTrue(round.get(List.of(0, d)) <= round.get(List.of(0, -d)), "ahead by " + d + " before behind");
        assertTrue(round.get(List.of(0, 3)) < round.get(List.of(0, -3)));
        assertFalse(round.get(List.of(0, 1)) > round.get(List.of(3, 0)), "ahead before the side further off");
        sampler.close();
    }
}
