/*
 * Runs the game with Sodium and reads its output in three separate runs, each in its own folder.
 * The first edits the far view's page in Sodium's options and reads the settings file from disk
 * after quit. The second takes two status lines, one while the far view runs and one after it is
 * turned off and the player has moved to new chunks. It checks the fade and water-face counts in
 * each. The third shrinks the far view with system properties and looks for the count of chunks
 * held back for Sodium.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Sodium installed: the far view's options page, its wait for Sodium's sections, no section fade and no water walls at the edge while it runs. */
class SodiumTest {
    @Test
    void thePageShowsTheOptionsCustomsGreyedUnlessQualityIsCustomAndAChangeIsSaved(@TempDir Path game) throws Exception {
        // Setting the distance under the High preset is refused. Choosing Custom enables the four
        // custom options, and the second setting then takes, so the second page listing shows
        // 2048.
        String out = GameRun.play(game, List.of(), """
                open sodium
                set distance 2048
                set Quality Custom
                set Far View Distance 2048
                open sodium
                quit
                """, "client", "--mods", "sodium");
        // Passing the whole output as the message shows what was printed if the page is missing.
        assertTrue(out.contains("   Far View [sprezfarview:enabled]: On (impact medium)"), out);
        assertTrue(out.contains("   Quality [sprezfarview:preset]: High (impact varies)"));
        assertTrue(out.contains("   Far View Distance [sprezfarview:distance]: 1024 chunks, greyed out"));
        assertTrue(out.contains("   Far Shadows [sprezfarview:shadows]: On, greyed out"));
        assertTrue(out.contains("> set distance 2048\nFar View Distance is greyed out"));
        assertTrue(out.contains("> set Quality Custom\nQuality: Custom\nFar View Distance enabled\nFull Detail enabled\nTree Distance enabled\nFar Shadows enabled"));
        assertTrue(out.contains("   Far View Distance [sprezfarview:distance]: 2048 chunks (impact low)"));
        // The file is read after the game has quit, so it holds what was saved on the change.
        JsonObject saved = JsonParser.parseString(Files.readString(game.resolve("config/sprezfarview.json"))).getAsJsonObject();
        assertEquals("CUSTOM", saved.get("preset").getAsString());
        assertEquals(2048, saved.get("distanceChunks").getAsInt());
    }

    @Test
    void whileTheFarViewRunsNoSectionFadesInNorWaterFacesUnheldChunks_offBothDo(@TempDir Path game) throws Exception {
        // After the far view is turned off, the teleport brings in chunks built with it off. The
        // second status therefore shows the game's own fade and water faces.
        String out = GameRun.play(game, List.of(), """
                distance 4
                join demo
                wait 4
                status
                set Far View Off
                wait 1
                tp -160 70 0
                wait 4
                status
                quit
                """, "client", "--mods", "sodium");
        assertTrue(out.contains("Applied sprezfarview.mixins.json:SodiumFadeMixin"), out);
        assertTrue(out.contains("Applied sprezfarview.mixins.json:SodiumFluidEdgeMixin"));
        List<int[]> seen = new ArrayList<>();
        Matcher m = Pattern.compile("sodium: \\d+ chunks held, \\d+ built, \\d+ waiting; (\\d+) sections faded in; "
                + "water side faces toward unheld chunks: (\\d+) drawn, (\\d+) hidden").matcher(out);
        while (m.find()) seen.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
        // There is one entry for each status command, so entry 0 is with the far view on and entry
        // 1 with it off.
        assertEquals(2, seen.size());
        assertEquals(0, seen.get(0)[0], "no fade while it runs");
        assertEquals(0, seen.get(0)[1], "no water face toward unheld chunks while it runs");
        // The hidden count being above zero shows there was water at the edge to hide, so the zero
        // drawn count above means something.
        assertTrue(seen.get(0)[2] > 0, "there is water at the edge");
        assertTrue(seen.get(1)[0] > 0, "sections fade in with it off");
        assertTrue(seen.get(1)[1] > 0 && seen.get(1)[2] == 0, "and water at the edge has its side faces");
    }

    @Test
    void theFarViewLeavesChunksToTheGameOnlyOnceSodiumHasBuiltThem(@TempDir Path game) throws Exception {
        // back where the server saved them, the chunks come all at once; the count is logged each
        // 1200 frames the far view draws (a minute at 20 a second), so it is kept small
        String out = GameRun.play(game, List.of("-Dsprezfarview.debugSections=true", "-Dsprezfarview.chunks=128",
                "-Dsprezfarview.band=0", "-Dsprezfarview.trees=0"), """
                distance 4
                join demo
                wait 4
                tp 300 70 0
                wait 4
                tp 0.5 66 0.5
                wait 70
                quit
                """, "client", "--mods", "sodium");
        // Counts come once per 1200 frames. The 70 s wait after returning outlasts the first 60 s
        // period, so at least one line should print, and only the first is read.
        Matcher m = Pattern.compile("Far view: (\\d+) chunk-frames held for Sodium in 1200 frames").matcher(out);
        assertTrue(m.find(), out);
        assertTrue(Integer.parseInt(m.group(1)) > 0, "chunks the game holds waited for their sections");
    }
}
