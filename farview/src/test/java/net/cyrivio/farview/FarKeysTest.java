package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FarKeys.dev's rules for a setting: a preset is made Custom from its values, then the key is set and saved; a
 *  value that is missing or no number fails before that, and an unknown key after the Custom values, unsaved. */
class FarKeysTest {
    @Test
    void aSettingKeyMakesThePresetCustomAndSavesAndTheFailuresSaveNothing(@TempDir Path game) throws Exception {
        FabricLoader.getInstance().setGameDir(game);
        Constructor<?> c = Class.forName("net.cyrivio.farview.fabric.FabricFarPlatform").getDeclaredConstructor();
        c.setAccessible(true);
        FarPlatform.set((FarPlatform) c.newInstance());
        FarSettings s = FarSettings.get();
        FarKeys.dev("trees=512");
        assertEquals(List.of(FarSettings.Preset.CUSTOM, 1024, 4096, 512), List.of(s.preset, s.distanceChunks, s.bandBlocks, s.treeBlocks),
                "High's distance and band, and the trees asked for");
        Path file = game.resolve("config/sprezfarview.json");
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"preset\": \"CUSTOM\"") && saved.contains("\"treeBlocks\": 512"), saved);

        assertThrows(NumberFormatException.class, () -> FarKeys.dev("trees=many"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> FarKeys.dev("trees"));
        s.preset = FarSettings.Preset.LOW;
        assertEquals("height=3", assertThrows(IllegalArgumentException.class, () -> FarKeys.dev("height=3")).getMessage());
        assertEquals(FarSettings.Preset.CUSTOM, s.preset, "made Custom before the key was looked at");
        assertEquals(saved, Files.readString(file), "nothing saved");
    }
}
