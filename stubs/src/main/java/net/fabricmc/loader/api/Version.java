package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader: only what this mod calls, written from its callers. */
@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
