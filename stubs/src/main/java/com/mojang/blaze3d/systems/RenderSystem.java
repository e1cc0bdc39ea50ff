/*
 * No call here checks that it runs on the render thread, unlike the game's RenderSystem, which
 * asserts that it does.
 */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL31C;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    /** GL programs by pipeline, linked on first use. */
    private static final Map<RenderPipeline, Integer> COMPILED = new HashMap<>();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static GpuBuffer fog;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** Compiles and links the pipeline's shaders with GL the first time it is asked for. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        COMPILED.computeIfAbsent(pipeline, RenderSystem::link);
        return pipeline;
    }

    /** Fails loudly on a missing or broken source, and on a declared binding the shaders do not read. */
    private static int link(RenderPipeline p) {
        int program = GL31C.glCreateProgram();
        int vs = shader(p.vertexShader(), ".vsh", GL31C.GL_VERTEX_SHADER), fs = shader(p.fragmentShader(), ".fsh", GL31C.GL_FRAGMENT_SHADER);
        GL31C.glAttachShader(program, vs);
        GL31C.glAttachShader(program, fs);
        GL31C.glLinkProgram(program);
        GL31C.glDeleteShader(vs);
        GL31C.glDeleteShader(fs);
        if (GL31C.glGetProgrami(program, GL31C.GL_LINK_STATUS) == 0)
            throw new IllegalStateException("Pipeline " + p.location() + " does not link: " + GL31C.glGetProgramInfoLog(program));
        for (String name : p.snippetUniforms()) read(p, program, name, true);
        for (var e : p.layout().entries()) read(p, program, e.name(), e.type() == UniformType.UNIFORM_BUFFER);
        return program;
    }

    private static void read(RenderPipeline p, int program, String name, boolean block) {
        if (block ? GL31C.glGetUniformBlockIndex(program, name) == GL31C.GL_INVALID_INDEX : GL31C.glGetUniformLocation(program, name) < 0)
            throw new IllegalStateException("Pipeline " + p.location() + " declares " + name + ", which its shaders do not read");
    }

    private static int shader(Identifier id, String ext, int type) {
        // Sources come only through the class loader, so a resource pack cannot replace a shader
        // here as it can in the game, which loads shaders through its resource manager.
        String path = "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + ext;
        String source;
        try (InputStream in = RenderSystem.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Shader source " + path + " is missing");
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Shader source " + path + " unreadable", e);
        }
        int shader = GL31C.glCreateShader(type);
        GL31C.glShaderSource(shader, source);
        GL31C.glCompileShader(shader);
        if (GL31C.glGetShaderi(shader, GL31C.GL_COMPILE_STATUS) == 0)
            throw new IllegalStateException("Shader " + path + " does not compile: " + GL31C.glGetShaderInfoLog(shader));
        return shader;
    }

    public static int compiledPipelines() {
        return COMPILED.size();
    }

    /** Binds the projection and the fog every pipeline reads. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", DYNAMIC_UNIFORMS.writeTransform(PROJECTION));
        if (fog == null) setShaderFog(new FogData(), 0);
        pass.setUniform("Fog", fog);
    }

    /** The frame's fog, std140: the colour (RGBA), then environmental start and end, render distance start and end. */
    public static void setShaderFog(FogData data, int argb) {
        if (fog == null) fog = DEVICE.createBuffer(() -> "Fog", 128, 32);
        ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        for (int shift : new int[]{16, 8, 0, 24}) b.putFloat((argb >>> shift & 0xFF) / 255f);
        b.putFloat(data.environmentalStart).putFloat(data.environmentalEnd)
                .putFloat(data.renderDistanceStart).putFloat(data.renderDistanceEnd).flip();
        DEVICE.createCommandEncoder().writeToBuffer(fog.slice(), b);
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
