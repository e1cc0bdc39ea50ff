package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public interface IEventBus {
    /** Adds a listener for the event class its lambda takes (and that class's subclasses). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Hands the event to every listener of its class or a supertype, in the order they were added. */
    void post(Event event);
}
