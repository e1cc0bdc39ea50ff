package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
// Posted on the mod bus while the client starts.
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(Objects.requireNonNull(mapping, "mapping"));
    }

    /** What the listeners registered, in order; the game adds them to its options. */
    public List<KeyMapping> mappings() {
        return List.copyOf(mappings);
    }
}
