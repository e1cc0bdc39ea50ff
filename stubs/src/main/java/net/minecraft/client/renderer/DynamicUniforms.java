package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class DynamicUniforms {
    private static final int ENTRY = 64;   // one mat4
    private static final int ENTRIES = 256;
    private GpuBuffer buffer;
    private int next;

    /** Writes the matrix into the next entry of a ring; an entry is reused once the ring wraps. */
    public GpuBufferSlice writeTransform(Matrix4fc modelView) {
        if (buffer == null) buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic uniforms", 128, (long) ENTRY * ENTRIES);
        GpuBufferSlice slice = buffer.slice((long) next * ENTRY, ENTRY);
        next = (next + 1) % ENTRIES;
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            ByteBuffer data = view.data();
            // Column by column, written by hand: JOML's buffer writers want direct memory.
            for (float f : modelView.get(new float[16])) data.putFloat(f);
        }
        return slice;
    }
}
