package net.minecraftforge.eventbus.api;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
// The root of everything posted on a bus.
public class Event {
}
