/*
 * Drives the game through its console with a text script, then checks the printed output and each
 * printed copy of the settings file. `play` runs a script in the given game folder, ends it with
 * quit and may add mods. `files` collects the settings file in the order the script's "file"
 * commands printed it, so each index matches one "file" command. Most tests start from an empty
 * temporary folder. The notice test reuses one folder across three runs, so the dismissal saved by
 * the second run is read by the third.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The far view's screens and keys, played through the game's console: keys, clicks, slides, the settings file. */
class ScreensTest {
    /**
     * (?s) lets the dot cross lines. The lazy match stops at the first "}" that starts a line
     * after the echo, so it assumes the object's own closing brace is the first to sit at a line
     * start.
     */
    private static final Pattern FILE = Pattern.compile("(?s)> file config/sprezfarview.json\n(\\{.*?\n})");

    /** The settings file each time the script printed it. */
    private static List<JsonObject> files(String out) {
        List<JsonObject> all = new ArrayList<>();
        // Each match is parsed separately, so a printed file that is not a JSON object fails the
        // test here.
        for (Matcher m = FILE.matcher(out); m.find(); ) all.add(JsonParser.parseString(m.group(1)).getAsJsonObject());
        return all;
    }

    private static String play(Path game, String script, String... mods) throws Exception {
        // The quit is always appended so every run ends. Mods go as one comma list, e.g.
        // "terraintool" or "a,b" for two.
        return mods.length == 0 ? GameRun.play(game, List.of(), script + "quit\n", "client")
                : GameRun.play(game, List.of(), script + "quit\n", "client", "--mods", String.join(",", mods));
    }

    @Test
    void f7OpensTheTuningScreenWhoseButtonsAndSlidersChangeTheSettingsFile(@TempDir Path game) throws Exception {
        String f = "file config/sprezfarview.json\n";
        // The ten uses of f give snapshots 0 to 9 in order: after the on/off click, after the
        // first Quality click, after two more, after the distance slide, during the drag, after
        // the 0.6 s wait, after release and the other slides, after the copy, after the slot
        // clicks and after the Vanilla worlds click.
        String out = play(game, "join demo\nwait 1\nkey F7\nwait 0.1\nscreen\n"
                + "click Far View\n" + f + "click Far View\nclick Quality\nwait 0.1\n" + f
                + "click Quality\nwait 0.1\nclick Quality\nwait 0.1\n" + f + "click Quality\nwait 0.1\n"
                + "slide Far distance 0.1\n" + f + "drag Full detail 0.25\n" + f + "wait 0.6\n" + f + "release\n"
                + "slide Finest for 0.5\nslide Trees 0.5\nclick Shadows\n" + f
                + "click Copy to B\nwait 0.1\n" + f + "screen\nclick Slot A\nclick Slot B\nwait 0.1\n" + f
                + "click Vanilla worlds\n" + f + "key F8\nwait 0.1\nscreen\nkey F7\n");
        // The regex must match the whole output, so the leading and trailing .* with (?s) are
        // needed. The drawn lines must come one after another in exactly this order.
        assertTrue(out.matches("(?s).*F7 pressed: Far view settings\n.*screen \"Far view tuning\" \\(FarTuningScreen\\), 427x240; pauses the game: no.*"
                + "  drew:\n    Far view tuning, slot A\n    Full detail: [^\n]+\n    Trees: [^\n]+\n    Far levels: \\d+ of 6\n    \\d+ fps\n"
                + "    F7 closes, F8 flips A and B\n.*"), "the screen opens over the world, its status read from the far view");
        // Slot A is the slot in use, so its button is inactive.
        assertTrue(out.contains("button \"Slot A (on)\", inactive; tooltip: F8 flips between A and B, here or in the game."));
        List<JsonObject> s = files(out);
        assertFalse(s.get(0).get("enabled").getAsBoolean(), "on/off");
        assertEquals("ULTRA", s.get(1).get("preset").getAsString(), "quality steps High to Ultra");
        assertEquals("POTATO", s.get(2).get("preset").getAsString(), "then Custom, then round to Potato");
        // This compares the whole JSON text, so a change in key order or an added key breaks it
        // even if the values are right.
        assertEquals("{\"enabled\":true,\"preset\":\"CUSTOM\",\"distanceChunks\":640,\"bandBlocks\":512,\"treeBlocks\":1024,\"shadows\":true,"
                + "\"coarseBlocks\":256,\"slot\":\"A\",\"noticesDismissed\":[],\"asked\":false}", s.get(3).toString(),
                "a slider makes Low Custom and saves as it is let go");
        // Snapshot 4 is taken while the drag still holds the slider at 0.25, so it still shows
        // snapshot 3's band.
        assertEquals(512, s.get(4).get("bandBlocks").getAsInt(), "a held slider is not saved at once");
        // The 0.6 s wait is longer than the delay after the last move, so the dragged value has
        // been saved by snapshot 5.
        assertEquals(4096, s.get(5).get("bandBlocks").getAsInt(), "but a third of a second after its last move");
        assertEquals(List.of(1024, 3072, false), List.of(s.get(6).get("coarseBlocks").getAsInt(),
                s.get(6).get("treeBlocks").getAsInt(), s.get(6).get("shadows").getAsBoolean()));
        // While A is in use, B's settings sit under "other", so the copy shows up there.
        assertEquals(s.get(6).get("distanceChunks"), s.get(7).getAsJsonObject("other").get("distanceChunks"), "copied to B");
        assertTrue(out.contains("overlay: Far view: A copied to B"));
        // The click on Slot A does nothing, so only the following Slot B click switches the slot,
        // which snapshot 8 shows as "B".
        assertTrue(out.contains("\"Slot A (on)\" is inactive: nothing happened"));
        assertEquals("B", s.get(8).get("slot").getAsString());
        assertFalse(s.get(9).get("vanillaWorlds").getAsBoolean());
        // The slot was B, so F8 on the open screen flips it back to A. The overlay shows A with
        // the Custom values set above.
        assertTrue(out.contains("F8 to the screen Far view tuning: taken; open: Far view tuning\n")
                && out.contains("overlay: Far view A: Custom: 640 chunks"), "F8 flips on the screen");
        assertTrue(out.contains("F7 to the screen Far view tuning: taken; no screen open"), "F7 closes it");
    }

    @Test
    void f8InTheWorldFlipsTheSlotsAndTheFileKeepsBoth(@TempDir Path game) throws Exception {
        // A plain key comes first to show that only F8 flips. Between the two F8 presses, Quality
        // is clicked while B is in use, so only B changes.
        String out = play(game, "join demo\nwait 0.5\nkey A\nkey F8\nwait 0.1\nscreen\n"
                + "key F7\nwait 0.1\nclick Quality\nkey F7\nkey F8\nwait 0.1\nscreen\nfile config/sprezfarview.json\n");
        assertTrue(out.contains("A: no screen open and no key mapping on it"), "A strafes; it flips nothing");
        assertTrue(out.contains("F8 pressed: Far view: flip A/B\n"));
        // B starts at High, the same as A.
        assertTrue(out.contains("no screen open\noverlay: Far view B: High: 1024 chunks, full detail 4096 blocks (finest 256), trees 2048 blocks\n"));
        assertTrue(out.contains("overlay: Far view A: High: 1024 chunks"));
        // Only one snapshot is taken, after the second F8, so A is in use again and B's Ultra is
        // under "other".
        JsonObject s = files(out).get(0);
        assertEquals(List.of("A", "HIGH", "ULTRA"), List.of(s.get("slot").getAsString(), s.get("preset").getAsString(),
                s.getAsJsonObject("other").get("preset").getAsString()), "B's Ultra kept beside A's High");
    }

    @Test
    void withTerrainToolANewWorldAsksAndTheAnswerIsKept(@TempDir Path game) throws Exception {
        // With terraintool, the first run turns Vanilla worlds on in the screen for world a.
        // Joining b then brings up the question, which Escape can't close, and the run answers
        // "Turn it off".
        String out = play(game.resolve("off"), "join a\nwait 0.5\nkey F7\nwait 0.1\nscreen\nclick Vanilla worlds\nkey F7\n"
                + "join b\nwait 0.5\nscreen\nkey ESCAPE\nwait 0.1\nclick Turn it off\nfile config/sprezfarview.json\n", "terraintool");
        assertTrue(out.contains("    Off in vanilla worlds"), "TerrainTool holds vanilla worlds back until Vanilla worlds is on");
        assertTrue(out.contains("screen \"Tallowfen's Far View\" (FarAskScreen), 427x240; pauses the game: yes; Esc closes it: no\n"
                + "  text: SRTG comes with Tallowfen's Far View"));
        assertTrue(out.contains("You can change this any time with F7."));
        assertTrue(out.contains("ESCAPE to the screen Tallowfen's Far View: not used; open: Tallowfen's Far View"));
        assertTrue(out.contains("Far view: the player chose to turn it off"));
        JsonObject s = files(out).get(0);
        // Turning it off still counts as answered, so asked is true while enabled is false.
        assertTrue(s.get("asked").getAsBoolean() && !s.get("enabled").getAsBoolean());

        Path on = game.resolve("on");
        Files.createDirectories(on.resolve("config"));
        // This folder is separate, and the file written before the run already has vanilla worlds
        // on, so only the question remains on joining b.
        Files.writeString(on.resolve("config/sprezfarview.json"), "{\"vanillaWorlds\": true}");
        out = play(on, "join b\nwait 0.5\nscreen\nclick Keep it on\nwait 1\nfile config/sprezfarview.json\n", "terraintool");
        // The layout line must appear after the click echo, so nothing is laid out while the
        // question waits.
        assertTrue(out.matches("(?s).*> screen\nscreen \"Tallowfen's Far View\".*> click Keep it on\n.*Far view: the game's own noise.*"),
                "nothing is laid out until the answer");
        s = files(out).get(0);
        assertTrue(s.get("asked").getAsBoolean() && s.get("enabled").getAsBoolean());
    }

    @Test
    void withAnotherFarViewTheNoticeShowsOnceARunUntilDismissed(@TempDir Path game) throws Exception {
        // The notice shows on the title screen before any join. After OK, F7 in the world finds no
        // mapping because the far view stays off.
        String out = play(game, "wait 0.3\nscreen\nclick OK\njoin demo\nwait 1\nscreen\nkey F7\n", "distanthorizons");
        assertTrue(out.contains("Far view: off, as Distant Horizons is installed"));
        assertTrue(out.contains("screen \"Distant Horizons is installed\" (NoticeScreen)"));
        assertTrue(out.contains("  text: Sprez's Far View stays off while Distant Horizons is installed"));
        assertTrue(out.contains("clicked \"OK\"; open: Title screen"), "OK goes back");
        assertTrue(out.contains("> screen\nno screen open") && out.contains("F7: no screen open and no key mapping on it"));
        assertFalse(out.contains("Far view: the game's own noise"), "the far view stays off");

        // Same folder as the first run. OK saved nothing, so the notice shows again until this
        // click.
        out = play(game, "wait 0.3\nclick Don't show this again\nfile config/sprezfarview.json\n", "distanthorizons");
        assertTrue(out.contains("clicked \"Don't show this again\"; open: Title screen"));
        assertEquals("[\"distanthorizons\"]", files(out).get(0).get("noticesDismissed").toString());
        // The third run reads the dismissal the second run saved, so the title screen is the first
        // screen.
        out = play(game, "wait 0.3\nscreen\n", "distanthorizons");
        assertTrue(out.contains("> screen\nscreen \"Title screen\""), "not shown again");
    }

    @Test
    void videoSettingsShowTheFarViewRowsAndSaveTheirChanges(@TempDir Path game) throws Exception {
        // Quality steps High to Ultra and the toggle turns the view off before the file is
        // printed.
        String out = play(game, "open video\nscreen\nclick Far View Quality\nclick Far View\nfile config/sprezfarview.json\nclick Done\n");
        assertTrue(out.contains("Applied sprezfarview.mixins.json:VideoSettingsFarViewMixin"));
        // The closing delimiter sets the margin, so each line keeps two leading spaces. The
        // trailing backslash joins the tooltip into one line.
        assertTrue(out.contains("""
                  header "Far View"
                  button "Far View: ON"; tooltip: Draws the land past the render distance.
                  button "Far View Quality: High"; tooltip: Out to 1024 chunks; the full-detail band 4096 blocks past your chunks; \
                trees as trees to 2048 blocks; the sun's shadows.
                """));
        JsonObject s = files(out).get(0);
        assertEquals("ULTRA", s.get("preset").getAsString());
        assertFalse(s.get("enabled").getAsBoolean());
        assertTrue(out.contains("clicked \"Done\"; open: Title screen"));
    }
}
