package net.neoforged.neoforge.event.tick;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ServerTickEvent {
}
