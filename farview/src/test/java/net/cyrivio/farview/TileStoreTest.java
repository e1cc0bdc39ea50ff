/*
 * Drives TileStore through five opens of one file, each closed before the next opens. It writes
 * three records with A written twice and appends a torn header. It then checks, on reopening, the
 * count, the later A and the cut file, then clears the store, and finally opens it with a budget
 * smaller than the file.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tile store on the disk: kept across opens, a torn tail cut off, a later record winning, emptied past its budget. */
class TileStoreTest {
    /**
     * Each key is a kind byte and four ints.
     */
    private static final TileStore.Key A = new TileStore.Key((byte) 0, -512, 256, 64, 4), B = new TileStore.Key((byte) 1, 0, 0, 32, 8);

    @Test
    void recordsSurviveReopeningATornTailIsCutAndTheBudgetEmptiesIt(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("tiles.dat");
        try (TileStore s = new TileStore(file, 1 << 20)) {
            s.put(A, new byte[] {1, 2, 3});
            s.put(B, new byte[] {4});
            s.put(A, new byte[] {5, 6});
        }
        // The size after a clean close, used as the mark the torn tail must be cut back to.
        long whole = Files.size(file);
        // A crash in the middle of the next record's header.
        Files.write(file, new byte[] {0x53, 0x46, 0x54, 0x31, 0, 0, 0}, StandardOpenOption.APPEND);
        try (TileStore s = new TileStore(file, 1 << 20)) {
            // Two keys, A and B, from three records.
            assertEquals(2, s.count());
            assertArrayEquals(new byte[] {5, 6}, s.get(A), "the later record wins");
            assertEquals(whole, Files.size(file), "the torn tail is cut off");
            s.put(new TileStore.Key((byte) 0, 1, 1, 1, 1), new byte[] {9});
        }
        try (TileStore s = new TileStore(file, 1 << 20)) {
            assertArrayEquals(new byte[] {9}, s.get(new TileStore.Key((byte) 0, 1, 1, 1, 1)), "written after the cut, read back");
            s.clear();
            assertNull(s.get(B));
        }
        try (TileStore s = new TileStore(file, 1 << 20)) {
            assertEquals(0, s.count(), "cleared on the disk too");
            // 100 bytes, more than the 64-byte budget of the next open.
            s.put(A, new byte[100]);
        }
        try (TileStore s = new TileStore(file, 64)) {
            assertEquals(0, s.count(), "over its budget when opened: emptied");
            assertEquals(0, Files.size(file));
        }
    }
}
