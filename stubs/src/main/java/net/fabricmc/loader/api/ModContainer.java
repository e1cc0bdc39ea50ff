package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader: only what this mod calls, written from its callers. */
@FunctionalInterface
public interface ModContainer {
    ModMetadata getMetadata();
}
