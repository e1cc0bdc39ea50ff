package net.neoforged.neoforge.event.level;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ChunkEvent {
}
