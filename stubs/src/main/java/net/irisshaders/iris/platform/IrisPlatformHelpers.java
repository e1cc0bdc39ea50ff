package net.irisshaders.iris.platform;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisPlatformHelpers {
    private static final IrisPlatformHelpers INSTANCE = new IrisPlatformHelpers();

    public static IrisPlatformHelpers getInstance() {
        return INSTANCE;
    }

    /** whether the loader has the mod */
    public boolean isModLoaded(String id) {
        return standin.game.ModLoader.get().installed(id);
    }
}
