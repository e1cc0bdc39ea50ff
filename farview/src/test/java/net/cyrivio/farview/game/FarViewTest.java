package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The far view in a singleplayer world: it fills from the generator and draws, pushes the fog and the far plane
 *  out, retunes when the player flips to the other settings slot, lays out again for another render distance and
 *  stops on leaving. The render distance and the settings file ask for a smaller view than the defaults, to keep the
 *  run short. */
class FarViewTest {
    @Test
    void fillsDrawsRetunesAndStops(@TempDir Path game) throws Exception {
        GameRun.smallView(game);
        String out = GameRun.play(game, List.of(), """
                distance 4
                join demo
                # await every level whole
                # await the band whole
                # await the trees whole
                status
                key F8
                # await the trees whole
                distance 6
                # await levels of 256 samples
                leave
                wait 1
                status
                quit
                """, "client");
        assertFalse(out.contains("Exception"), "no exception, in the fill threads or the frame");
        for (String whole : List.of("level 0 (2 blocks apart) whole", "level 1 (4 blocks apart) whole", "every level whole",
                "the band whole", "the trees whole"))
            assertTrue(out.contains("Far view: " + whole), whole);

        String status = out.substring(out.indexOf("> status"), out.indexOf("> key F8"));
        assertTrue(number(status, "far plane (\\d+)") > 4 * 16 * 4, "the far plane out past the game's own");
        assertTrue(number(status, "fog \\d+ to (\\d+)") > 4 * 16, "the fog out past the render distance");
        for (String pipeline : List.of("far_view", "far_view_band", "far_view_trees"))
            assertTrue(number(status, "pipeline/" + pipeline + " (\\d+) draws") > 0, pipeline + " drawn");
        assertEquals(2 * 64, number(status, "Far view heights: (\\d+) writes"), "two levels of 64 ground tiles uploaded");
        assertTrue(number(status, "Far view band water: (\\d+) writes") > 0, "band tiles uploaded");
        assertTrue(number(status, "Far view trees: (\\d+) writes") > 0, "tree tiles uploaded");

        // The flip keeps the levels and the band, and makes the trees again out to the other slot's reach.
        String flipped = out.substring(out.indexOf("> key F8"), out.indexOf("> distance 6"));
        assertTrue(flipped.contains("Far view: now Custom: 32 chunks, full detail 64 blocks (finest 64), trees 384 blocks"), flipped);
        assertTrue(flipped.contains("Far view: the trees whole"));
        assertFalse(flipped.contains("levels of 256 samples"));
        assertTrue(out.substring(out.indexOf("> distance 6")).contains("Far view: the band's rings: 1 block to 160"),
                "laid out again for 6 chunks");
        assertTrue(out.substring(out.indexOf("> leave")).contains("chunk fade 0.75"), "the chunk fade set back on leaving");
    }

    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return Integer.parseInt(m.group(1));
    }
}
