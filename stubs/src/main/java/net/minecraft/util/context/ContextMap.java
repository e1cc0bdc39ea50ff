package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The value, or null when the key is absent. */
    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) {
        return (T) values.get(key);
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new HashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        public ContextMap build() {
            return new ContextMap(values);
        }
    }
}
