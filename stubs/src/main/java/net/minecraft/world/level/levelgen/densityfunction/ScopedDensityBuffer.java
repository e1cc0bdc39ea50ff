package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Objects;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class ScopedDensityBuffer implements AutoCloseable {
    private final float[] values;
    private final int size;
    private final DensityBufferPool pool;

    /** The first size values; closing hands the array back to the pool, if any. */
    public ScopedDensityBuffer(float[] values, int size, DensityBufferPool pool) {
        this.values = values;
        this.size = size;
        this.pool = pool;
    }

    public float get(int index) {
        return values[Objects.checkIndex(index, size)];
    }

    public int size() {
        return size;
    }

    @Override
    public void close() {
        if (pool != null) pool.release(values);
    }
}
