package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class RenderPass implements AutoCloseable {
    /** A texture bound with its sampler. */
    public record SampledTexture(GpuTextureView view, GpuSampler sampler) {
    }

    public final String label;
    public final GpuTextureView colorTarget;
    public final Optional<Integer> clearColor;
    public final GpuTextureView depthTarget;
    public final OptionalDouble clearDepth;

    /** Bound uniforms by name: a GpuBuffer, a GpuBufferSlice or a SampledTexture. */
    private final Map<String, Object> uniforms = new HashMap<>();
    private RenderPipeline pipeline;
    private GpuBuffer vertexBuffer;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private boolean closed;
    CommandEncoder encoder;
    public int pipelines;
    public int draws;
    public long indices;

    public RenderPass(String label, GpuTextureView colorTarget, Optional<Integer> clearColor,
            GpuTextureView depthTarget, OptionalDouble clearDepth) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.clearColor = clearColor;
        this.depthTarget = depthTarget;
        this.clearDepth = clearDepth;
    }

    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
        pipelines++;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        open();
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        open();
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        open();
        uniforms.put(name, new SampledTexture(view, sampler));
    }

    /** Slot 0 only; null draws from the vertex id alone. */
    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        open();
        if (slot != 0) throw new IllegalArgumentException("Vertex buffer slot " + slot);
        this.vertexBuffer = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        open();
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    /**
     * Only validates and counts: no GL draw is issued, and baseVertex and firstInstance are
     * ignored, whereas the game's pass submits a real draw.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        open();
        if (pipeline == null) throw new IllegalStateException("No pipeline set");
        if (indexBuffer == null) throw new IllegalStateException("No index buffer set");
        if ((long) (firstIndex + indexCount) * indexType.bytes > indexBuffer.size())
            throw new IllegalStateException("Draw reads past the index buffer");
        for (String name : pipeline.snippetUniforms()) bound(name);
        for (var e : pipeline.layout().entries()) bound(e.name());
        draws++;
        indices += (long) indexCount * instanceCount;
        if (encoder != null) encoder.drew(pipeline.location().toString(), (long) indexCount * instanceCount);
    }

    private void bound(String name) {
        if (!uniforms.containsKey(name))
            throw new IllegalStateException("Draw with " + pipeline.location() + ": " + name + " is not bound");
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public Object uniform(String name) {
        return uniforms.get(name);
    }

    public GpuBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public boolean isClosed() {
        return closed;
    }

    private void open() {
        if (closed) throw new IllegalStateException("Render pass " + label + " is closed");
    }

    @Override
    public void close() {
        closed = true;
    }
}
