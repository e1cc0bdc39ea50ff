package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public interface IModFileInfo {
    IModFile getFile();
}
