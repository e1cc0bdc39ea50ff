/*
 * Holds three GPU buffers, made up front; rotate cycles which one currentBuffer returns.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.function.Supplier;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class MappableRingBuffer implements AutoCloseable {
    private static final int COUNT = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[COUNT];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < COUNT; i++) {
            int k = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + k, usage, size);
        }
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer b : buffers) b.close();
    }
}
