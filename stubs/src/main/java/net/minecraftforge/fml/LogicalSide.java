package net.minecraftforge.fml;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
