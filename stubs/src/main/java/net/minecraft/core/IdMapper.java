package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class IdMapper<T> {
    // Run before every read, so a mapper filled by another class's static init is filled first.
    private final Runnable bootstrap;
    private final List<T> byId = new CopyOnWriteArrayList<>();
    private final Map<T, Integer> ids = new ConcurrentHashMap<>();

    public IdMapper(Runnable bootstrap) {
        this.bootstrap = bootstrap;
    }

    /** Gives the value the next id; values keep identity equality, reads need no lock. */
    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** The value's id, or -1 when it has none. */
    public int getId(T value) {
        bootstrap.run();
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) {
        bootstrap.run();
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        bootstrap.run();
        return byId.size();
    }
}
