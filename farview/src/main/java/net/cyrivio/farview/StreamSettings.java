package net.cyrivio.farview;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/**
 * The stream server's settings, read from the config directory and written there
 * with defaults when missing. The system property {@code sprezfarview.stream}
 * overrides {@link #stream}.
 */
public final class StreamSettings {
    /**
     * The path is resolved when the class loads, so FarPlatform must be ready by then.
     */
    private static final Path FILE = FarPlatform.get().configDir().resolve("sprezfarview-server.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Whether streaming is on. */
    public boolean stream = false;
    /** Threads; 0 means a quarter of the processors, at least 2. */
    public int threads = 0;
    /** Send rate, in bytes per second. */
    public int bytesPerSecond = 4_000_000;
    /** Memory budget, in megabytes. */
    public int memoryMegabytes = 256;
    /** Disk budget, in megabytes. */
    public int diskMegabytes = 8192;

    static StreamSettings read() {
        StreamSettings s = null;
        // A file that exists but can't be read gives defaults and is left as it is, not
        // overwritten.
        if (Files.isRegularFile(FILE))
            try (Reader r = Files.newBufferedReader(FILE)) {
                s = GSON.fromJson(r, StreamSettings.class);
            } catch (IOException | JsonParseException e) {
                LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't read {}; streaming as by default", FILE, e);
            }
        else {
            // A missing file is written with the defaults, so there is one to edit.
            s = new StreamSettings();
            try {
                Files.createDirectories(FILE.getParent());
                try (Writer w = Files.newBufferedWriter(FILE)) {
                    GSON.toJson(s, w);
                }
            } catch (IOException e) {
                LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't write {}", FILE, e);
            }
        }
        // Covers both a failed read and an empty file, which Gson reads as null.
        if (s == null) s = new StreamSettings();
        String on = System.getProperty("sprezfarview.stream");
        // Any value other than "true", ignoring case, turns streaming off.
        if (on != null) s.stream = Boolean.parseBoolean(on);
        return s;
    }

    int threadCount() {
        // Example: 16 processors give 4 threads; 4 processors give 1, raised to 2.
        return threads > 0 ? threads : Math.max(2, Runtime.getRuntime().availableProcessors() / 4);
    }
}
