package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MAPPINGS.contains(Objects.requireNonNull(mapping, "mapping"))) {
            throw new IllegalArgumentException("key mapping registered twice");
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The registered mappings, in order; the game adds them to its options. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
