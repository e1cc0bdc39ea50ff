package net.neoforged.neoforge.common;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class NeoForge {
}
