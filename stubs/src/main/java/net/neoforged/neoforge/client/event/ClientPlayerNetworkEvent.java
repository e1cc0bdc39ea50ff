package net.neoforged.neoforge.client.event;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ClientPlayerNetworkEvent {
}
