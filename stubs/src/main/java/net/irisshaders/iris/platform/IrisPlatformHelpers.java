package net.irisshaders.iris.platform;

import net.fabricmc.loader.api.FabricLoader;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisPlatformHelpers {
    private static final IrisPlatformHelpers INSTANCE = new IrisPlatformHelpers();

    public static IrisPlatformHelpers getInstance() {
        return INSTANCE;
    }

    /** whether the loader has the mod */
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }
}
