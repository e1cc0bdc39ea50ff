package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player edits: found as chunks unload and by the region scan, kept in edited.dat, dropped when taken down. */
class EditsTest {
    private static final List<String> JVM = List.of("-Dsprezfarview.editedTicks=40", "-Dsprezfarview.debugEdits=true");
    // Tower A on the frozen sea in chunk (1, -1), tower B on a hill in chunk (-2, 1).
    private static final String A = "20 63 -12, 21 63 -12, 20 63 -11", B = "-28 81 20, -27 81 20, -28 81 21";

    /** setblock lines: a tower 4 high on each of the columns' feet. */
    private static String tower(String feet, String block) {
        StringBuilder s = new StringBuilder();
        for (String f : feet.split(", ")) {
            String[] p = f.split(" ");
            for (int y = 0; y < 4; y++) s.append("setblock ").append(p[0]).append(' ').append(Integer.parseInt(p[1]) + y)
                    .append(' ').append(p[2]).append(' ').append(block).append('\n');
        }
        return s.toString();
    }

    private static Set<Long> kept(Path game) throws Exception {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(game.resolve("saves/demo/sprezfarview/edited.dat")))) {
            assertEquals(0x53465645, in.readInt());
            in.readInt();
            in.readLong();
            Set<Long> keys = new HashSet<>();
            for (int n = in.readInt(); n > 0; n--) keys.add(in.readLong());
            return keys;
        }
    }

    @Test
    void editsAreHeldOnUnloadFoundByTheScanKeptAndDropped(@TempDir Path game) throws Exception {
        // Build A, stay, walk away; come back, build B and quit while it is still loaded.
        String out = GameRun.play(game, JVM, "distance 4\njoin demo\nwait 2\n" + tower(A, "cobbled_deepslate")
                + "wait 3\ntp 2000 80 2000\nwait 3\ntp 0.5 80 0.5\nwait 2\n" + tower(B, "cobbled_deepslate") + "quit\n", "client");
        assertTrue(out.contains("set 20 66 -12 to minecraft:cobbled_deepslate"), out);
        assertTrue(out.contains("set -28 84 21 to minecraft:cobbled_deepslate"));
        assertTrue(out.contains("Far view: chunk 1, -1 changed: minecraft:cobbled_deepslate"), "A looked at as it unloaded");
        assertFalse(out.contains("Far view: chunk -2, 1 changed"), "B never unloaded");
        assertEquals(Set.of(ChunkPos.pack(1, -1)), kept(game));
        assertTrue(Files.size(game.resolve("saves/demo/region/r.-1.0.mca")) > 8192, "B's chunk saved on stop");

        // Start again: A read from edited.dat, B found by the scan; take A down and walk away.
        out = GameRun.play(game, JVM, "distance 4\njoin demo\nwait 3\n" + tower(A, "air")
                + "wait 3\ntp 2000 80 2000\nwait 3\nquit\n", "client");
        assertTrue(out.contains("Far view: 2 chunks players changed ("), out);
        assertTrue(out.contains("set 20 63 -12 to minecraft:air (was minecraft:cobbled_deepslate)"), "A loaded from its region");
        // Looked at as they unload on the worker thread, apart from the scan's thread.
        assertTrue(out.contains("[Far view edits] INFO sprezfarview - Far view: chunk -2, 1 changed"), "B still built as it unloads");
        assertFalse(out.contains("[Far view edits] INFO sprezfarview - Far view: chunk 1, -1 changed"));
        assertEquals(Set.of(ChunkPos.pack(-2, 1)), kept(game), "A dropped, B kept");
    }

    @Test
    void noEditsTurnsThemOff(@TempDir Path game) throws Exception {
        String out = GameRun.play(game, List.of("-Dsprezfarview.editedTicks=40", "-Dsprezfarview.debugEdits=true",
                "-Dsprezfarview.noEdits=true"), "distance 4\njoin demo\nwait 2\n" + tower(A, "cobbled_deepslate")
                + "wait 3\ntp 2000 80 2000\nwait 3\nquit\n", "client");
        assertTrue(out.contains("game: stopped"), out);
        assertFalse(out.contains("Far view: chunk"));
        assertTrue(Files.isRegularFile(game.resolve("saves/demo/region/r.0.-1.mca")));
        assertFalse(Files.exists(game.resolve("saves/demo/sprezfarview")));
    }
}
