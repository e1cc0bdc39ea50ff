package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public interface IModFileInfo {
}
