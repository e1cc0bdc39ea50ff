package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforgespi.language.ModFileScanData;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
    private final List<ModFileScanData> scanData = new CopyOnWriteArrayList<>();

    private ModList() {}

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<ModFileScanData> getAllScanData() {
        return List.copyOf(scanData);
    }

    /** Called by the loader for each loaded mod. */
    public void addMod(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Called by the loader for each scanned mod file. */
    public void addScanData(ModFileScanData data) {
        scanData.add(data);
    }
}
