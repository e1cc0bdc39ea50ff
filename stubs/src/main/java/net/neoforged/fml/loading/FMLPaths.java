package net.neoforged.fml.loading;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class FMLPaths {
}
