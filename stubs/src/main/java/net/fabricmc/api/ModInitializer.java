package net.fabricmc.api;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public interface ModInitializer {
    void onInitialize();
}
