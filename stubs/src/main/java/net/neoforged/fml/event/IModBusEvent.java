package net.neoforged.fml.event;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
// Marks events posted on a mod's own bus rather than NeoForge.EVENT_BUS.
public interface IModBusEvent {
}
