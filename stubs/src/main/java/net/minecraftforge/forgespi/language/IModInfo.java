package net.minecraftforge.forgespi.language;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public interface IModInfo {
    String getModId();

    /** The declared version; callers print it with toString(). */
    String getVersion();

    /** The mod file that declares this mod. */
    IModFileInfo getOwningFile();
}
