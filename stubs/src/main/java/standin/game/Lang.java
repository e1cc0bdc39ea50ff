// Part of the stand-in game: its language, read from the game's and the mods' resources as it starts.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** Every {@code assets/<namespace>/lang/en_us.json} on the class path, into {@link Component}'s translations. */
final class Lang {
    private static final Pattern FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private Lang() {}

    /** Reads the files under each class path root holding {@code assets}, folders and jars alike. */
    static void load(ClassLoader loader) throws IOException {
        // Only en_us is read, and only once as the game starts. The game itself also reads the
        // chosen language through its resource packs, and reads again on each resource reload.
        int files = 0;
        // The game's loader and its parent both list the class path: each root once.
        for (URL root : new LinkedHashSet<>(Collections.list(loader.getResources("assets")))) {
            if (root.getProtocol().equals("jar")) {
                JarURLConnection c = (JarURLConnection) root.openConnection();
                c.setUseCaches(false);
                try (JarFile jar = c.getJarFile()) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (!FILE.matcher(e.getName()).matches()) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            read(in);
                            files++;
                        }
                    }
                }
            } else {
                Path assets;
                try {
                    assets = Path.of(root.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                try (DirectoryStream<Path> spaces = Files.newDirectoryStream(assets)) {
                    for (Path space : spaces) {
                        Path file = space.resolve("lang/en_us.json");
                        if (!Files.isRegularFile(file)) continue;
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in);
                            files++;
                        }
                    }
                }
            }
        }
        ModLoader.LOG.info("game: language en_us, {} keys from {} files", Component.LANGUAGE.size(), files);
    }

    private static void read(InputStream in) {
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet())
                Component.LANGUAGE.put(e.getKey(), e.getValue().getAsString());
        } catch (RuntimeException e) {
            throw new UncheckedIOException(new IOException("a language file that is not a JSON object of strings", e));
        }
    }
}
