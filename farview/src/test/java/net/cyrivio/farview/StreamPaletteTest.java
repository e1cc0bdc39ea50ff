/*
 * Checks both parts of StreamPalette. The first is a received palette that grows by batches of
 * names at given offsets, is fingerprinted by prefix, and is kept in a file. The second is
 * Numbering, which hands out numbers to block states and biomes in order and reloads them from its
 * file. Each test opens the file again to check what was kept.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stream's names: extended without overlaps or gaps, fingerprinted by prefix, kept in a file, numbered once. */
class StreamPaletteTest {
    @Test
    void namesExtendWithoutOverlapOrGapAndTheirPrefixHashesAgree(@TempDir Path dir) {
        Path file = dir.resolve("palette.txt");
        StreamPalette p = new StreamPalette(file);
        // true extends the block-state names and false the biome names, so the plains entry stays
        // out of states().
        p.extend(true, 0, List.of("a", "b"));
        // Offset 1 overlaps the "b" already held, so only "c" is added.
        p.extend(true, 1, List.of("b", "c"));
        // Offset 5 is past the 3 names held, so this batch would leave a gap and is dropped.
        p.extend(true, 5, List.of("x"));
        p.extend(false, 0, List.of("minecraft:plains"));
        assertEquals(List.of("a", "b", "c"), p.states(0, 3), "the overlap skipped, the gap dropped");

        StreamPalette q = new StreamPalette(dir.resolve("other.txt"));
        q.extend(true, 0, List.of("a", "b"));
        // hash(n, m) takes the first n state names and m biome names. Here those are a and b, the
        // same as q's whole palette.
        assertEquals(q.hash(), p.hash(2, 0));
        assertNotEquals(p.hash(2, 0), p.hash(2, 1));
        assertEquals(0, p.hash(4, 0), "more names than held");
        q.extend(true, 2, List.of("d"));
        // q now holds a, b, d, while p holds a, b, c.
        assertNotEquals(q.hash(), p.hash(3, 0));
        p.close();

        StreamPalette again = new StreamPalette(file);
        assertEquals(p.hash(), again.hash(), "read back from the file");
        // Clearing empties both lists and deletes the file.
        again.clear();
        assertEquals(0, again.stateCount() + again.biomeCount());
        assertFalse(Files.exists(file));
    }

    @Test
    void numbersAreHandedOutOnceAndKeptAcrossLaunches(@TempDir Path dir) {
        Path file = dir.resolve("palette.txt");
        StreamPalette.Numbering n = new StreamPalette.Numbering(file);
        assertEquals(0, n.state(Blocks.STONE.defaultBlockState()));
        assertEquals(1, n.state(Blocks.DIRT.defaultBlockState()));
        assertEquals(0, n.state(Blocks.STONE.defaultBlockState()));
        // State numbers go on in order: stone 0, dirt 1, then air, for null, 2.
        assertEquals(2, n.state(null), "none is air");
        // Biomes are numbered apart from states, so forest also gets 0.
        assertEquals(0, n.biome("minecraft:forest"));
        n.close();

        StreamPalette.Numbering again = new StreamPalette.Numbering(file);
        assertEquals(1, again.state(Blocks.DIRT.defaultBlockState()));
        assertEquals(0, again.biome("minecraft:forest"));
        // After reopening, the numbers go on from 3, after the three states already held.
        assertEquals(3, again.state(Blocks.SAND.defaultBlockState()));
        assertEquals(Blocks.SAND.defaultBlockState(), StreamPalette.parse(again.states(3, 4).get(0)));
        assertEquals(Blocks.AIR.defaultBlockState(), StreamPalette.parse("minecraft:no_such_block"));
    }
}
