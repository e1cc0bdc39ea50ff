/*
 * Checks how StreamSettings.read handles a JSON file in a temp config directory. The static block
 * installs a FarPlatform whose config and game dirs both point at that directory and whose other
 * calls do nothing, so read() finds its file there. The first test takes the file through missing,
 * partial, overridden by the sprezfarview.stream property, and malformed; the second checks how
 * many threads are used.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The stream server's settings file: written with defaults, read, overridden by -D, left alone when it can't be read. */
class StreamSettingsTest {
    private static final Path CONFIG;

    static {
        try {
            CONFIG = Files.createTempDirectory("streamsettings");
        } catch (java.io.IOException e) {
            // If the directory cannot be made, the class fails to load.
            throw new ExceptionInInitializerError(e);
        }
        FarPlatform.set(new FarPlatform() {
            @Override public Path configDir() { return CONFIG; }
            @Override public Path gameDir() { return CONFIG; }
            @Override public boolean loaded(String modId) { return false; }
            @Override public String version(String modId) { return "?"; }
            @Override public List<Provider> providers() { return List.of(); }
            @Override public boolean serverTakes(CustomPacketPayload.Type<?> type) { return false; }
            @Override public void toServer(CustomPacketPayload payload) {}
            @Override public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {}
        });
    }

    @Test
    void theFileIsWrittenReadAndOverridden() throws Exception {
        Path file = CONFIG.resolve("sprezfarview-server.json");
        // The directory starts out empty, so this read writes the file with its defaults.
        StreamSettings s = StreamSettings.read();
        assertFalse(s.stream, "off by default");
        assertTrue(Files.readString(file).contains("\"bytesPerSecond\": 4000000"), "written with the defaults");

        Files.writeString(file, "{\"stream\": true, \"bytesPerSecond\": 1000}");
        s = StreamSettings.read();
        assertTrue(s.stream);
        assertEquals(1000, s.bytesPerSecond);
        // The file gives no memoryMegabytes, so its default of 256 stays.
        assertEquals(256, s.memoryMegabytes, "what the file lacks keeps its default");
        try {
            // The property wins over the file, which still says true here.
            System.setProperty("sprezfarview.stream", "yes");
            assertFalse(StreamSettings.read().stream, "anything but true turns it off");
            Files.writeString(file, "{}");
            // An empty object leaves stream at its default, so this true comes from the property
            // alone, which is matched without regard to case.
            System.setProperty("sprezfarview.stream", "TRUE");
            assertTrue(StreamSettings.read().stream);
        } finally {
            // Cleared in finally, so a failed assertion cannot leave the property set for the next
            // test.
            System.clearProperty("sprezfarview.stream");
        }

        // JSON cut short, so it cannot be parsed.
        Files.writeString(file, "{\"stream\": tru");
        assertFalse(StreamSettings.read().stream, "unreadable: the defaults");
        assertEquals("{\"stream\": tru", Files.readString(file), "and the file is left as it is");
    }

    @Test
    void threadsDefaultToAQuarterOfTheProcessorsAndAtLeastTwo() {
        StreamSettings s = new StreamSettings();
        // 16 processors give 4; 4 give max(2, 1) = 2.
        assertEquals(Math.max(2, Runtime.getRuntime().availableProcessors() / 4), s.threadCount());
        // A set value is used as it is.
        s.threads = 3;
        assertEquals(3, s.threadCount());
    }
}
