package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // Run before every read, so a registry filled by another class's static init is filled first.
    private final Runnable bootstrap;
    private final List<Holder.Reference<T>> byId = new CopyOnWriteArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byName = new ConcurrentHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new ConcurrentHashMap<>();
    private final Map<T, Integer> ids = new ConcurrentHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, () -> {});
    }

    public Registry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds a value under a new name, with the next id; reads need no lock. */
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        if (byName.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Registered twice: " + id);
        }
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.add(ref);
        byName.put(id, ref);
        byValue.put(value, ref);
        ids.put(value, byId.size() - 1);
        return ref;
    }

    /** Puts the values in the tag. */
    @SafeVarargs
    public final void tag(TagKey<T> tag, T... values) {
        for (T v : values) {
            Holder.Reference<T> ref = byValue.get(v);
            if (ref == null) throw new IllegalStateException("Not registered: " + v);
            ref.addTag(tag);
        }
    }

    /** The value's name, or null when it is not registered. */
    public Identifier getKey(T value) {
        bootstrap.run();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    public T getValue(Identifier id) {
        bootstrap.run();
        Holder.Reference<T> ref = byName.get(id);
        return ref == null ? null : ref.value();
    }

    public T getValue(ResourceKey<T> key) {
        return key == null ? null : getValue(key.identifier());
    }

    /** The value's id, or -1 when it is not registered. */
    public int getId(T value) {
        bootstrap.run();
        return ids.getOrDefault(value, -1);
    }

    public T byId(int id) {
        bootstrap.run();
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    public int size() {
        bootstrap.run();
        return byId.size();
    }

    /** The registered holder, or a direct one for a value not in this registry. */
    public Holder<T> wrapAsHolder(T value) {
        bootstrap.run();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap.run();
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }
}
