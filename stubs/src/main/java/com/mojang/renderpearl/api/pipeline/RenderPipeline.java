package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
        List<String> snippetUniforms, BindGroupLayout layout, PrimitiveTopology topology,
        ColorTargetState colorTargetState, DepthStencilState depthStencilState, boolean cull) {

    /** Uniform names shared by several pipelines. */
    public record Snippet(List<String> uniforms) {
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.snippetUniforms.addAll(s.uniforms());
        return b;
    }

    public static final class Builder {
        private final List<String> snippetUniforms = new ArrayList<>();
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private BindGroupLayout layout = new BindGroupLayout(List.of());
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private boolean cull = true;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.layout = layout;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null)
                throw new IllegalStateException("A pipeline needs a location and both shaders");
            return new RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(snippetUniforms),
                    layout, topology, colorTargetState, depthStencilState, cull);
        }
    }
}
