package net.irisshaders.iris.platform;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisPlatformHelpers {
    private static final IrisPlatformHelpers INSTANCE = new IrisPlatformHelpers();

    /** ids of the mods the loader reports */
    public final Set<String> loadedMods = new HashSet<>();

    public static IrisPlatformHelpers getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return this.loadedMods.contains(id);
    }
}
