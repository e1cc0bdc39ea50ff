package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader: only what this mod calls, written from its callers. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
