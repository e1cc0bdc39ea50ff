package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public interface IModInfo {
    String getModId();

    /** The declared version; callers print it with toString(). */
    String getVersion();
}
