package net.neoforged.neoforge.event.entity.player;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class PlayerEvent {
}
