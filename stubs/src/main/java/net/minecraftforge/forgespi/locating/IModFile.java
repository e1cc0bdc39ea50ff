package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public interface IModFile {
    /** The jar as a module. */
    SecureJar getSecureJar();
}
