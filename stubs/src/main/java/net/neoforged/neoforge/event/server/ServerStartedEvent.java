package net.neoforged.neoforge.event.server;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ServerStartedEvent {
}
