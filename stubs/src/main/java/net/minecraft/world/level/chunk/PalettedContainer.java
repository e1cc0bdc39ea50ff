package net.minecraft.world.level.chunk;

import java.util.Arrays;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class PalettedContainer<T> {
    /** Entries of a 16 cubed section, indexed y, then z, then x. */
    public static final int SIZE = 4096;

    private final Object[] values = new Object[SIZE];

    public PalettedContainer(T fill) {
        Arrays.fill(values, fill);
    }

    public static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public T get(int x, int y, int z) {
        return get(index(x, y, z));
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) values[index];
    }

    /** Puts the value in, giving back the one it replaced. */
    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        values[index(x, y, z)] = value;
        return old;
    }

    void set(int index, T value) {
        values[index] = value;
    }
}
