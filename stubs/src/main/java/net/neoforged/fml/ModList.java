package net.neoforged.fml;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ModList {
}
