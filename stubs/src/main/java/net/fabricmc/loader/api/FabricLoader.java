package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader: only what this mod calls, written from its callers. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    private record Metadata(String getId, Version getVersion) implements ModMetadata {}
    private record Mod(ModMetadata getMetadata) implements ModContainer {}
    private record Entrypoint(String key, ModContainer getProvider, Object entrypoint) {}
    private record Found<T>(T getEntrypoint, ModContainer getProvider) implements EntrypointContainer<T> {}

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<Entrypoint> entrypoints = new ArrayList<>();

    private FabricLoader() {}

    public Path getGameDir() {
        return gameDir;
    }

    /** The game's launcher sets this before any mod runs. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    /** "config" under the game dir, created when missing. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    /** Called by the loader for each loaded mod; the last one with an id wins. */
    public synchronized ModContainer addMod(String id, String version) {
        Objects.requireNonNull(version, "version");
        ModContainer c = new Mod(new Metadata(id, () -> version));
        mods.put(id, c);
        return c;
    }

    /** Called by the loader for each entrypoint a mod declares, in declaration order. */
    public synchronized void addEntrypoint(String key, String modId, Object entrypoint) {
        ModContainer provider = mods.get(modId);
        if (provider == null) throw new IllegalArgumentException("unknown mod: " + modId);
        entrypoints.add(new Entrypoint(key, provider, Objects.requireNonNull(entrypoint, "entrypoint")));
    }

    /** The entrypoints under key, in the loader's order; one of the wrong type is an error. */
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Entrypoint e : entrypoints) {
            if (!e.key().equals(key)) continue;
            out.add(new Found<>(type.cast(e.entrypoint()), e.getProvider()));
        }
        return out;
    }
}
