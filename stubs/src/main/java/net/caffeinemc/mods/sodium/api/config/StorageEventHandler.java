package net.caffeinemc.mods.sodium.api.config;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
@FunctionalInterface
public interface StorageEventHandler {
    /** called once the changed options have been written through their bindings */
    void afterSave();
}
