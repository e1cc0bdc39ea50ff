package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    /** A view of the slice's bytes, starting at position 0. */
    public MappedView map(boolean read, boolean write) {
        if (buffer.isClosed()) throw new IllegalStateException("Buffer " + buffer.label() + " is closed");
        ByteBuffer all = buffer.data();
        all.limit((int) (offset + length)).position((int) offset);
        ByteBuffer view = all.slice().order(all.order());
        return new MappedView(write ? view : view.asReadOnlyBuffer().order(all.order()));
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
