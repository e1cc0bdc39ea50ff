/*
 * Points the Fabric loader's game dir at a temp dir, installs the Fabric platform, and writes
 * settings under the old name zrtg-farview.json. It then checks that FarSettings.get() takes those
 * values, writes them to sprezfarview.json with defaults for the keys that are absent, and leaves
 * the old file in place.
 */
package net.cyrivio.farview.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.FarSettings;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file through the Fabric platform's config dir: the old file name carried over. */
class FarSettingsFileTest {
    @Test
    void oldFileIsCarriedOverIntoTheNewOne(@TempDir Path game) throws Exception {
        // Set before the platform is installed and before the config dir is asked for.
        FabricLoader.getInstance().setGameDir(game);
        FarPlatform.set(new FabricFarPlatform());
        Path config = FabricLoader.getInstance().getConfigDir();
        Files.writeString(config.resolve("zrtg-farview.json"),
                "{\"enabled\": false, \"preset\": \"ULTRA\", \"slot\": \"B\", \"noticesDismissed\": [\"voxy\"]}");

        FarSettings s = FarSettings.get();

        assertFalse(s.enabled);
        assertEquals(FarSettings.Preset.ULTRA, s.preset);
        assertEquals("B", s.slot);
        assertTrue(Files.exists(config.resolve("zrtg-farview.json")), "the old file stays");
        // The new file is parsed as JSON to check what was written to it.
        JsonObject written = JsonParser.parseString(Files.readString(config.resolve("sprezfarview.json"))).getAsJsonObject();
        assertEquals("ULTRA", written.get("preset").getAsString());
        assertEquals("voxy", written.getAsJsonArray("noticesDismissed").get(0).getAsString());
        // bandBlocks is absent from the old file, so 4096 is the default.
        assertEquals(4096, written.get("bandBlocks").getAsInt(), "keys the old file lacks keep their defaults");
    }
}
