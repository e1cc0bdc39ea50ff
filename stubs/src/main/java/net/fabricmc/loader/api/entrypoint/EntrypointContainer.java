package net.fabricmc.loader.api.entrypoint;

/** Stand-in for Fabric Loader: only what this mod calls, written from its callers. */
public interface EntrypointContainer {
}
