package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(Objects.requireNonNull(mapping, "mapping"));
    }

    /** What the listeners registered, in order; the game adds them to its options. */
    public List<KeyMapping> mappings() {
        return List.copyOf(mappings);
    }
}
