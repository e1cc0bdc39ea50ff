package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class CommandEncoder {
    private RenderPass open;
    public int passes;
    public int writes;
    public long bytesWritten;

    /** Copies the source's remaining bytes to the slice's start; the source's position is left alone. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer source) {
        int n = source.remaining();
        if (n > slice.length()) throw new IllegalArgumentException("Writing " + n + " bytes into a slice of " + slice.length());
        if (slice.buffer().isClosed()) throw new IllegalStateException("Buffer " + slice.buffer().label() + " is closed");
        slice.buffer().data().put((int) slice.offset(), source, source.position(), n);
        writes++;
        bytesWritten += n;
    }

    /** Empty clears keep what the targets hold. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        if (open != null && !open.isClosed()) throw new IllegalStateException("A render pass is already open");
        passes++;
        open = new RenderPass(label.get(), color, clearColor, depth, clearDepth);
        return open;
    }

    /** The last pass made, or null. */
    public RenderPass lastPass() {
        return open;
    }
}
