package net.minecraftforge.api.distmarker;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
