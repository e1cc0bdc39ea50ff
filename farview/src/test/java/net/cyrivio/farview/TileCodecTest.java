/*
 * Packs columns and trees with TileCodec and unpacks them again. The mapping functions renumber
 * state and biome ids on the way out, and the tests check each field against the expected
 * renumbering. Damaged tree tiles must throw IllegalArgumentException; the last case runs under a
 * preemptive 5-second timeout, so a decode that never ends fails the test.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;
import java.util.zip.Deflater;

import net.cyrivio.farview.api.FarColumns;

import org.junit.jupiter.api.Test;

/** Tiles packed for the wire: columns and trees come back as they went, renumbered; a damaged tile is refused, never waited on. */
class TileCodecTest {
    /**
     * The no-value marker in the columns.
     */
    private static final int N = Integer.MIN_VALUE;

    @Test
    void columnsComeBackRenumberedWithTheirRuns() {
        // ground, cap, water, ice, surface, soil, rock, soil depth, biome, crown bottom/top, foliage, trunk, trunk foot, runs from, runs
        int[] cols = {
                70, 3, N, 0, 5, 6, 7, -2, 2, N, N, -1, -1, N, 0, 1,
                40, -1, 63, 1, 5, 6, 7, 4, -1, 80, 90, 9, 10, 41, 1, 2};
        // Three runs of bottom, top and state; the last has state -1.
        int[] runs = {70, 72, 11, 41, 45, 12, 30, 31, -1};
        // Packs with states shifted by 100 and biomes doubled, then unpacks.
        FarColumns back = TileCodec.columns(TileCodec.columns(new FarColumns(cols, runs), s -> s + 100, b -> b * 2));

        int[] want = cols.clone();
        for (int k = 0; k < 2; k++) {
            // Fields 1, 4, 5, 6, 11 and 12 are state ids and shift only when they are not
            // negative: column 0's 3 becomes 103, while its -1 and N stay as they are.
            for (int f : new int[] {1, 4, 5, 6, 11, 12}) if (want[k * 16 + f] >= 0) want[k * 16 + f] += 100;
            // Biome 2 becomes 4, and -1 stays.
            if (want[k * 16 + 8] >= 0) want[k * 16 + 8] *= 2;
        }
        assertArrayEquals(want, back.columns());
        // Run states 11 and 12 become 111 and 112; -1 stays.
        assertArrayEquals(new int[] {70, 72, 111, 41, 45, 112, 30, 31, -1}, back.runs());
    }

    @Test
    void treesComeBackAtTheirPlacesAndADamagedTileIsRefused() {
        // Two records of 10 ints near the tile's corner at -1024, -2048.
        int[] trees = {-1000, 90, -2000, 1, -2, 3, 4, 5, -1, 7, -990, 60, -1990, 0, 0, 0, 0, 1, 2, -3};
        byte[] packed = TileCodec.trees(trees, -1024, -2048, s -> s * 3);
        int[] want = trees.clone();
        // Ints 7 and 8 of each record are state ids and are tripled when not negative: 5 becomes
        // 15, 1 becomes 3, 2 becomes 6, and -1 stays.
        for (int a : new int[] {7, 8, 17, 18}) if (want[a] >= 0) want[a] *= 3;
        assertArrayEquals(want, TileCodec.trees(packed, -1024, -2048));

        // A tree tile is refused by the columns decoder.
        assertThrows(IllegalArgumentException.class, () -> TileCodec.columns(packed), "a tile of the other kind");
        assertThrows(IllegalArgumentException.class, () -> TileCodec.trees(Arrays.copyOf(packed, packed.length / 2), -1024, -2048), "cut short");
        byte[] bigger = packed.clone();
        // Byte 2 is in the header, so changing it makes the stated size differ from what inflates.
        bigger[2]++;
        assertThrows(IllegalArgumentException.class, () -> TileCodec.trees(bigger, -1024, -2048), "the header's size is not what inflates");
        // Three bytes are shorter than the 6-byte header kept below.
        assertThrows(IllegalArgumentException.class, () -> TileCodec.trees(new byte[] {1, 1, 0}, 0, 0), "no header");
        // A stream deflated with a preset dictionary, which no tile has, behind a good header.
        byte[] words = "the trees of the far view".getBytes();
        Deflater deflater = new Deflater();
        deflater.setDictionary(words);
        deflater.setInput(words);
        deflater.finish();
        // Keeps packed's first 6 bytes as the header, with 64 bytes of room after them.
        byte[] asks = Arrays.copyOf(packed, 6 + 64);
        int n = deflater.deflate(asks, 6, 64);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IllegalArgumentException.class,
                () -> TileCodec.trees(Arrays.copyOf(asks, 6 + n), -1024, -2048)), "a stream that asks for a dictionary");
    }
}
