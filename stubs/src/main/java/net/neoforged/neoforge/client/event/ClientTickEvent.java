package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public abstract class ClientTickEvent extends Event {
    /** Posted after the client's tick. */
    public static class Post extends ClientTickEvent {
    }
}
