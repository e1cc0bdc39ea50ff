/*
 * Holds the bytes in a heap ByteBuffer that callers read and write directly, and close() only sets
 * a flag; the game's buffers live in GPU memory.
 */
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        if (size < 0 || size > Integer.MAX_VALUE) throw new IllegalArgumentException("Bad buffer size " + size);
        this.label = label.get();
        this.usage = usage;
        this.data = ByteBuffer.allocate((int) size).order(ByteOrder.nativeOrder());
    }

    public String label() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.capacity();
    }

    /** The whole storage; positions and limits of the returned view are the caller's. */
    public ByteBuffer data() {
        return data.duplicate().order(data.order());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size())
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside " + label + " (" + size() + ")");
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
