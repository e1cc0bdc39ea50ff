package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final List<PayloadRegistrar.Registration<?>> registrations = new ArrayList<>();

    /** A registrar whose payloads carry this version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, false, registrations);
    }

    /** Everything the listeners registered; the game builds its channels from it. */
    public List<PayloadRegistrar.Registration<?>> registrations() {
        synchronized (registrations) {
            return List.copyOf(registrations);
        }
    }
}
