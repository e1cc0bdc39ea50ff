/*
 * Runs one game with Iris in `@BeforeAll` and keeps its whole output in the static `out` for the
 * three tests. The script turns shaders on, then off, then on again, and finally turns the far
 * view off through the F7 screen. Each test cuts its phase out of the output with `between`, using
 * the script's own echoed commands as bounds. `number` pulls the first integer a regex captures
 * from that phase.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Iris installed, one session: shaders on (the far view drawn through the pack), shaders off (back to its own
 *  renderer), shaders on again and the far view turned off (the pack built without the far-terrain define). */
class ShadersTest {
    @TempDir
    static Path game;
    static String out;

    @BeforeAll
    static void play() throws Exception {
        GameRun.smallView(game);
        out = GameRun.play(game, List.of(), """
                distance 4
                join demo
                wait 1
                shaders on
                # await every level whole
                # await the band whole
                # await the trees whole
                status
                shaders off
                # await the band whole
                wait 0.5
                status
                shaders on
                # await the band whole
                key F7
                wait 0.1
                click Far View
                key F7
                # await far-terrain programs: none
                wait 0.5
                status
                quit
                """, "client", "--mods", "iris");
        // A failure here fails every test of the class, since it sits in `@BeforeAll`.
        assertFalse(out.contains("Exception"), "no exception");
    }

    private static String between(String from, int nth, String to) {
        int at = -1;
        // Each search starts one past the last hit. For nth 2, the first "> shaders on" is skipped
        // and the second one is found.
        for (int i = 0; i < nth; i++) at = out.indexOf(from, at + 1);
        // If either marker is missing, an index is -1 and substring throws, failing the test.
        return out.substring(at, out.indexOf(to, at));
    }

    @Test
    void shadersOnDrawTheFarViewThroughThePack() {
        String on = between("> shaders on", 1, "> shaders off");
        assertTrue(on.contains("iris: shader pack test built, defines [DISTANT_HORIZONS]; far-terrain programs: dh_terrain, dh_water"));
        assertTrue(on.contains("Far view: drawn with the shader pack's far-terrain programs"));
        // The reach sets the expected numbers below. For example, out to 4096 blocks gives planes
        // and projection "16 to 8192" and render distance 4096.
        int reach = number(on, "out to (\\d+) blocks, through the shader pack");
        for (String whole : List.of("every level whole", "the band whole", "the trees whole")) assertTrue(on.contains("Far view: " + whole), whole);
        assertTrue(on.contains("Iris asked: far terrain true, this frame true, planes 16 to " + 2 * reach + ", render distance " + reach
                + ", projection 16 to " + 2 * reach + ", pack incompatible false"), "the far view's answers");
        assertTrue(number(on, "far depth: texture \\d+, (\\d+)% drawn") > 10, "the far view's depth");
        assertTrue(number(on, "without water: texture \\d+, (\\d+)% drawn") > 10);
        assertTrue(number(on, "dh_terrain (\\d+) triangles") > 10_000, "ground, band and trees drawn through the pack");
        assertTrue(number(on, "dh_terrain \\d+ triangles (\\d+) samples") > 0);
        assertTrue(number(on, "dh_water (\\d+) triangles") > 0, "water drawn through the pack");
        assertFalse(on.contains("pipeline/far_view"), "nothing through the far view's own renderer");
    }

    @Test
    void shadersOffGoBackToTheFarViewsOwnRenderer() {
        String off = between("> shaders off", 1, "> shaders on");
        assertTrue(off.matches("(?s).*Far view: the game's own noise .*out to (\\d+) blocks\n.*"), "laid out again, not through a pack");
        for (String pipeline : List.of("far_view", "far_view_band", "far_view_trees"))
            assertTrue(number(off, "pipeline/" + pipeline + " (\\d+) draws") > 0, pipeline + " drawn");
        // Both numbers come from the first match in the off phase. For example, out to 4096 blocks
        // must give far plane 8192.
        assertEquals(2 * number(off, "out to (\\d+) blocks"), number(off, "far plane (\\d+)"), "the game's far plane pushed out again");
        assertTrue(off.contains("\nshaders off\n"));
    }

    @Test
    void theFarViewTurnedOffReloadsThePackWithoutTheDefine() {
        String again = between("> shaders on", 2, "> quit");
        // Cutting at the click leaves out the lines from the shaders-on part, when the far view
        // was still drawn.
        String off = again.substring(again.indexOf("> click Far View"));
        assertTrue(off.contains("iris: shader pack test built, defines []; far-terrain programs: none"));
        assertTrue(off.contains("Iris asked: far terrain false, this frame false"));
        assertTrue(off.contains("far depth: none; without water: none"));
    }

    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // The regex is the failure message, so a missing line names the pattern it lacked.
        assertTrue(m.find(), regex);
        return Integer.parseInt(m.group(1));
    }
}
