package net.minecraftforge.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModInfo;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {}

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }

    /** Called by the loader for each loaded mod. */
    public void addMod(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
