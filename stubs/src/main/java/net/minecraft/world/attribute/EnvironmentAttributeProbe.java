package net.minecraft.world.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class EnvironmentAttributeProbe {
    private final Map<EnvironmentAttribute<?>, Object> previous = new ConcurrentHashMap<>();
    private final Map<EnvironmentAttribute<?>, Object> current = new ConcurrentHashMap<>();

    /** Sets this tick's value; the one before becomes last tick's. */
    public <T> void setValue(EnvironmentAttribute<T> attribute, T value) {
        Object old = current.put(attribute, value);
        previous.put(attribute, old != null ? old : value);
    }

    /** The value between last tick's and this tick's (floats are blended, others take this tick's); the default when unset. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
        Object now = current.get(attribute);
        if (now == null) return attribute.defaultValue();
        if (now instanceof Float f && previous.get(attribute) instanceof Float p) return (T) (Float) (p + (f - p) * partialTick);
        return (T) now;
    }
}
