package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static final Set<RenderPipeline> COMPILED = new HashSet<>();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** Pipelines are kept as they are; this notes them as in use. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        COMPILED.add(pipeline);
        return pipeline;
    }

    public static int compiledPipelines() {
        return COMPILED.size();
    }

    /** Binds the projection every pipeline reads. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", DYNAMIC_UNIFORMS.writeTransform(PROJECTION));
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static void setModelViewMatrix(Matrix4fc m) {
        MODEL_VIEW.set(m);
    }

    public static void setProjectionMatrix(Matrix4fc m) {
        PROJECTION.set(m);
    }

    /** An index buffer of the topology's repeating pattern, grown on request. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private IndexType type = IndexType.SHORT;
        private int indexCount;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public void requestIndexCount(int count) {
            if (count <= indexCount && buffer != null) return;
            int primitives = Math.max(1, Math.ceilDiv(count, topology.indices));
            IndexType t = IndexType.least(primitives * topology.vertices);
            GpuBuffer b = DEVICE.createBuffer(() -> "Sequential indices " + topology, 64,
                    (long) primitives * topology.indices * t.bytes);
            ByteBuffer data = b.data();
            for (int p = 0; p < primitives; p++) {
                int v = p * 4;
                // Two triangles over the quad's four vertices: 0 1 2 and 2 3 0.
                for (int i : new int[]{v, v + 1, v + 2, v + 2, v + 3, v}) {
                    if (t == IndexType.SHORT) data.putShort((short) i);
                    else data.putInt(i);
                }
            }
            if (buffer != null) buffer.close();
            buffer = b;
            type = t;
            indexCount = primitives * topology.indices;
        }

        public GpuBuffer getBuffer() {
            if (buffer == null) requestIndexCount(topology.indices);
            return buffer;
        }

        public IndexType type() {
            return type;
        }
    }
}
