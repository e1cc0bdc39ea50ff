package net.neoforged.neoforge.network.event;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class RegisterPayloadHandlersEvent {
}
