/*
 * Runs the game with -Dsprezfarview dev options and checks its output and screenshots. play writes
 * the settings file from SMALL plus any extra fields, prefixes "distance 4" to the script, and
 * fails if any "Exception" is printed. Each test passes its own options and launcher arguments. It
 * then matches the output with (?s) regexes that require the lines in order, and png checks the
 * size of every image that was written.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dev runs (-Dsprezfarview.devShot): past the screens before the world, the world set up by commands, frames
 *  recorded, shots once the view is whole, a timed turn, then the game stops by itself; the ask screen answered by
 *  devAnswer; and the vanilla check's lines. Small settings keep the fill short. */
class DevRunTest {
    /**
     * The closing brace is left off so that callers can append ", key: value" pairs. For example,
     * ", \"vanillaWorlds\": true" ends up as {... "treeBlocks": 256, "vanillaWorlds": true} once
     * play adds "}".
     */
    private static final String SMALL = "{\"preset\": \"CUSTOM\", \"distanceChunks\": 32, \"bandBlocks\": 64, \"treeBlocks\": 256";

    private static String play(Path game, String settings, String script, List<String> jvm, String... args) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/sprezfarview.json"), SMALL + settings + "}");
        String out = GameRun.play(game, jvm, "distance 4\n" + script, args);
        // Any exception in the game's output fails every test that uses play.
        assertFalse(out.contains("Exception"), "no exception");
        return out;
    }

    private static void png(Path file) throws Exception {
        BufferedImage image = ImageIO.read(file.toFile());
        // Shots and recorded frames must all be 854 by 480 pixels.
        assertEquals(List.of(854, 480), List.of(image.getWidth(), image.getHeight()), file.toString());
    }

    @Test
    void aDevRunGetsPastTheScreensShootsTwiceRecordsTimesATurnAndStops(@TempDir Path game) throws Exception {
        // The script waits for the first shot's line, then types status. The run has no quit, so
        // it relies on the dev run stopping the game by itself, which GameRun.play asserts.
        // --before puts three screens in front of the world, and the next assertion expects them
        // passed in that order.
        String out = play(game, "", "# await dev shot d \nstatus\n", List.of("-Dsprezfarview.devShot=d", "-Dsprezfarview.devShots=2",
                "-Dsprezfarview.devShotGap=1", "-Dsprezfarview.devRecord=20", "-Dsprezfarview.devFrames=2", "-Dsprezfarview.devUp=40"),
                "client", "--world", "demo", "--before", "error,confirm,backup");
        assertTrue(out.matches("(?s).*dev run: past the mods' warnings\n.*dev run: past \"Experimental settings\"\n"
                + ".*dev run: past \"This world was last played in an older version\"\n.*game: joined singleplayer world demo.*"));
        // The world is set up by commands, and each one's feedback is echoed as "[Player: ...]".
        for (String said : List.of("Set own game mode to Creative Mode", "Gamerule advance_time is now set to: false",
                "Gamerule advance_weather is now set to: false", "Set the time to 6000", "Set the weather to clear",
                "Teleported Player to 0.5, 106.0, 0.5"))
            assertTrue(out.contains("[Player: " + said + "]"), said);
        assertTrue(out.contains("at 0.5 106.0 0.5, yaw -90.0 pitch 10.0, flying, HUD hidden"), "stands over the view, flying");
        // The order is: whole, shot d, shot d-2 (devShots=2), the frame timing, then stop.
        assertTrue(out.matches("(?s).*Far view: dev record: whole at \\d+ ms after the world opened\n.*"
                + "Far view: dev shot d \\(filled in \\d+\\.\\d s; A Custom: 32 chunks, [^\n]*; Status\\[running=true, .*"
                + "game: Saved screenshot as d.png\n.*Far view: dev shot d-2 \\(.*game: Saved screenshot as d-2.png\n"
                + ".*Far view: dev frames \\d+ over 2 s: mean \\d+\\.\\d+ ms, .*fps\n.*game: stopped.*"));
        png(game.resolve("screenshots/d.png"));
        png(game.resolve("screenshots/d-2.png"));
        File[] frames = game.resolve("screenshots/d").toFile().listFiles();
        // Frames go into screenshots/d with nine-digit names. Only the first file listed is
        // checked for its name and size.
        assertTrue(frames.length >= 2 && frames[0].getName().matches("\\d{9}\\.png"), "frames recorded until the shot");
        png(frames[0].toPath());
    }

    @Test
    void theAskScreenIsShotAndAnsweredByDevAnswer(@TempDir Path game) throws Exception {
        // ask=true brings up the question screen. devAnswer=off answers it, devAt places the
        // player, and devLimit=1 bounds the dev run.
        String out = play(game, ", \"vanillaWorlds\": true", "join b\n", List.of("-Dsprezfarview.devShot=asked", "-Dsprezfarview.ask=true",
                "-Dsprezfarview.devAnswer=off", "-Dsprezfarview.devLimit=1", "-Dsprezfarview.devAt=100,120,-50"),
                "client", "--mods", "terraintool");
        // Because the view was turned off, it never fills: the shot reports NaN seconds and
        // running=false.
        assertTrue(out.matches("(?s).*game: Saved screenshot as far_ask.png\n.*Far view: the player chose to turn it off\n"
                + ".*\\[Player: Teleported Player to 100.0, 120.0, -50.0].*"
                + "Far view: dev shot asked \\(filled in NaN s; A Custom: [^\n]*Status\\[running=false.*game: stopped.*"),
                "the question shot and answered, then the limit shoots the view that is off");
        png(game.resolve("screenshots/far_ask.png"));
        png(game.resolve("screenshots/asked.png"));
        String file = Files.readString(game.resolve("config/sprezfarview.json"));
        // The answer is written back to the settings file, both the disabled view and the fact
        // that the player was asked.
        assertTrue(file.contains("\"enabled\": false") && file.contains("\"asked\": true"), file);
    }

    @Test
    void theVanillaCheckLogsTheGroundAgainstTheGenerators(@TempDir Path game) throws Exception {
        // The script waits for the scan line before quitting, so every check line has been printed
        // by then.
        String out = play(game, "", "join demo\n# await vanilla check, scan\nquit\n", List.of("-Dsprezfarview.vanillaCheck=true"), "client");
        for (int stride : new int[] {1, 4, 16, 64})
            assertTrue(out.matches("(?s).*Far view: vanilla check, stride " + stride + ": \\d+ of 60 columns off, the worst by -?\\d+ .*"));
        // At stride 1, none of the 60 columns may differ.
        assertTrue(out.contains("vanilla check, stride 1: 0 of 60 columns off"), "full detail on the generator's ground");
        assertTrue(out.matches("(?s).*vanilla check, ground less the preliminary surface: -?\\d+ to -?\\d+; by 16s from -64: \\[[\\d, ]+]\n"
                + ".*vanilla check, spires: .*vanilla check, scan of 4096 columns: \\d+ off by more than 8, the worst by -?\\d+ at -?\\d+ -?\\d+ "
                + "\\(ours -?\\d+\\); its density down: 320:-?\\d+\\.\\d+ .*"));
    }
}
