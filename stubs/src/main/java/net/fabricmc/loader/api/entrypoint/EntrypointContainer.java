package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

/** Stand-in for Fabric Loader: only what this mod calls, written from its callers. */
public interface EntrypointContainer<T> {
    T getEntrypoint();

    /** The mod that declared this entrypoint. */
    ModContainer getProvider();
}
