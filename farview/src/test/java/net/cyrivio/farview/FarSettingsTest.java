/*
 * Checks FarSettings' effective values against presets, Custom, the A/B slot swap, system-property
 * overrides and a hand-written config file. The accessors distance, band, trees, coarse and
 * sunShadows apply the preset and the overrides, while the public fields hold what is stored. flip
 * and copyToOther write sprezfarview.json under the temporary game directory, and the test reads
 * it back with Gson. The platform is installed once, so every test shares one game directory and
 * one file.
 */
package net.cyrivio.farview;

import static net.cyrivio.farview.FarSettings.Preset.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings' rules: presets, Custom, the A/B slots, the -D overrides, reading a file. */
class FarSettingsTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void platform() throws Exception {
        FabricLoader.getInstance().setGameDir(game);
        // The Fabric platform's constructor is not public, so it is made accessible and called by
        // reflection.
        Constructor<?> c = Class.forName("net.cyrivio.farview.fabric.FabricFarPlatform").getDeclaredConstructor();
        c.setAccessible(true);
        FarPlatform.set((FarPlatform) c.newInstance());
    }

    private static List<Object> values(FarSettings s) {
        // These are accessor values, not fields: under a preset they ignore what the fields hold.
        return List.of(s.distance(), s.band(), s.trees(), s.coarse(), s.sunShadows());
    }

    private static JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("config/sprezfarview.json"))).getAsJsonObject();
    }

    @Test
    void aPresetFixesTheValuesAndCustomTakesTheFields() {
        FarSettings s = new FarSettings();
        s.distanceChunks = 100;
        s.bandBlocks = 1;
        s.treeBlocks = 2;
        s.coarseBlocks = 3;
        s.shadows = false;
        // Potato's values replace every field set above, shadows included.
        s.preset = POTATO;
        assertEquals(List.of(512, 0, 1024, 256, false), values(s));
        assertEquals("Potato: 512 chunks, full detail 0 blocks (finest 0), trees 1024 blocks, no shadows", s.summary());
        assertEquals("Out to 512 chunks; the full-detail band off; trees as trees to 1024 blocks; no shadows.", FarSettings.describe(POTATO));
        // Custom hands back the fields as set: 100, 1, 2, 3, false.
        s.preset = CUSTOM;
        assertEquals(List.of(100, 1, 2, 3, false), values(s));
        assertEquals("Your own values, below.", FarSettings.describe(CUSTOM));
    }

    @Test
    void customizeStartsFromThePresetOnlyOnce() {
        FarSettings s = new FarSettings();
        s.preset = MEDIUM;
        s.shadows = false;
        // Starting from Medium, distance 768, coarse 256 and shadows on come from the preset, not
        // from the stored shadows field set to false. Only band and trees take the arguments.
        s.customize(999, 888);
        assertEquals(CUSTOM, s.preset);
        assertEquals(List.of(768, 999, 888, 256, true), values(s), "Medium's distance, coarse and shadows; the band and trees given");
        s.customize(1, 1);
        assertEquals(List.of(768, 999, 888, 256, true), values(s), "already Custom: nothing changes");
    }

    @Test
    void flipSwapsTheSlotsAndCopyFillsTheOther() throws Exception {
        FarSettings s = new FarSettings();
        // A fresh FarSettings is in slot A at High. With no other slot stored, flipping to B keeps
        // those values.
        s.flip();
        assertEquals("B", s.slot);
        assertEquals(HIGH, s.preset, "with no other slot yet, the values stay");
        s.preset = ULTRA;
        // Flipping back restores High and stores Ultra as the other slot, and both are written to
        // the file.
        s.flip();
        assertEquals(List.of("A", HIGH, ULTRA), List.of(s.slot, s.preset, s.other.preset));
        JsonObject f = file();
        assertEquals("ULTRA", f.getAsJsonObject("other").get("preset").getAsString(), "both slots saved");
        assertEquals("HIGH", f.get("preset").getAsString());

        s.preset = LOW;
        s.copyToOther();
        assertEquals(List.of("A", LOW, LOW), List.of(s.slot, s.preset, s.other.preset));
        assertEquals("LOW", file().getAsJsonObject("other").get("preset").getAsString());

        // The other slot has no preset and the slot name is neither A nor B.
        s.other.preset = null;
        s.slot = "C";
        s.flip();
        assertEquals(List.of("A", HIGH), List.of(s.slot, s.preset), "a slot with no preset comes back High; any slot but A goes to A");
    }

    @Test
    void propertiesOverrideTheStoredValuesForTheRun() {
        FarSettings s = new FarSettings();
        try {
            // The value is lowercase, yet it selects Ultra.
            System.setProperty("sprezfarview.preset", "ultra");
            assertEquals(List.of(2048, 12288, 3072, 256, true), values(s));
            System.setProperty("sprezfarview.chunks", "300");
            // "many" is no number, so band keeps Ultra's 12288 while the other overrides apply.
            System.setProperty("sprezfarview.band", "many");
            System.setProperty("sprezfarview.trees", "5");
            System.setProperty("sprezfarview.bandCoarse", "6");
            System.setProperty("sprezfarview.shadows", "false");
            assertEquals(List.of(300, 12288, 5, 6, false), values(s), "a value that is not a number leaves the preset's");
            System.setProperty("sprezfarview", "false");
            assertFalse(s.on());
            System.setProperty("sprezfarview.preset", "custom");
            // customize starts from the stored preset, High by default, so the distance of 1024 is
            // High's, whatever the preset property says.
            s.customize(7, 8);
            assertEquals(CUSTOM, s.preset, "customize reads the stored preset, not the override");
            assertEquals(List.of(1024, 7, 8), List.of(s.distanceChunks, s.bandBlocks, s.treeBlocks));
        } finally {
            // Every property is cleared, since system properties outlive the test in the same JVM.
            for (String p : List.of("", ".preset", ".chunks", ".band", ".trees", ".bandCoarse", ".shadows"))
                System.clearProperty("sprezfarview" + p);
        }
    }

    @Test
    void vanillaWorldsFollowTheAnswerElseWhetherTerrainToolIsThere() {
        FarSettings s = new FarSettings();
        assertTrue(s.drawsVanilla());
        // Once terraintool is registered with the loader, vanilla worlds are off unless
        // vanillaWorlds is set.
        FabricLoader.getInstance().addMod("terraintool", "1.0.0");
        assertFalse(s.drawsVanilla());
        s.vanillaWorlds = true;
        assertTrue(s.drawsVanilla());
    }

    @Test
    void aFileWithAnUnknownPresetReadsAsHighKeepingTheRest() throws Exception {
        Path file = game.resolve("config/sprezfarview.json");
        Files.createDirectories(file.getParent());
        // EPIC names no preset. The file sets treeBlocks and slot but leaves bandBlocks out, which
        // therefore keeps 4096.
        Files.writeString(file, "{\"preset\": \"EPIC\", \"treeBlocks\": 77, \"slot\": \"B\"}");
        FarSettings s = FarSettings.get();
        assertEquals(List.of(HIGH, 77, "B", 4096), List.of(s.preset, s.treeBlocks, s.slot, s.bandBlocks));
    }
}
