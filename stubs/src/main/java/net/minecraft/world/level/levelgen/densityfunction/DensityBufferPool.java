package net.minecraft.world.level.levelgen.densityfunction;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class DensityBufferPool {
    private static final int KEPT = 8;

    private final List<float[]> free = new ArrayList<>();

    /** An array of at least size floats, reused when one is free. */
    public synchronized float[] acquire(int size) {
        for (int i = 0; i < free.size(); i++) if (free.get(i).length >= size) return free.remove(i);
        return new float[size];
    }

    /** Hands an array back; at most KEPT are kept. */
    public synchronized void release(float[] values) {
        if (free.size() < KEPT) free.add(values);
    }
}
