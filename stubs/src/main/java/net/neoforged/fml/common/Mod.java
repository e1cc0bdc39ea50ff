package net.neoforged.fml.common;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public @interface Mod {
}
