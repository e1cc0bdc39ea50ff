package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class CommandEncoder {
    private RenderPass open;
    public int passes;
    public int writes;
    public long bytesWritten;
    /** Writes and bytes by buffer label, all along; draws and indices by pipeline, this frame. */
    public final Map<String, long[]> uploads = new TreeMap<>();
    public final Map<String, long[]> drawn = new TreeMap<>();
    public int framePasses;

    /** Copies the source's remaining bytes to the slice's start; the source's position is left alone. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer source) {
        int n = source.remaining();
        if (n > slice.length()) throw new IllegalArgumentException("Writing " + n + " bytes into a slice of " + slice.length());
        if (slice.buffer().isClosed()) throw new IllegalStateException("Buffer " + slice.buffer().label() + " is closed");
        slice.buffer().data().put((int) slice.offset(), source, source.position(), n);
        writes++;
        bytesWritten += n;
        long[] u = uploads.computeIfAbsent(slice.buffer().label(), k -> new long[2]);
        u[0]++;
        u[1] += n;
    }

    /** A new frame: its draws are counted afresh. */
    public void beginFrame() {
        drawn.clear();
        framePasses = 0;
    }

    void drew(String pipeline, long indices) {
        long[] d = drawn.computeIfAbsent(pipeline, k -> new long[2]);
        d[0]++;
        d[1] += indices;
    }

    /** Empty clears keep what the targets hold. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        if (open != null && !open.isClosed()) throw new IllegalStateException("A render pass is already open");
        passes++;
        framePasses++;
        open = new RenderPass(label.get(), color, clearColor, depth, clearDepth);
        open.encoder = this;
        return open;
    }

    /** The last pass made, or null. */
    public RenderPass lastPass() {
        return open;
    }
}
