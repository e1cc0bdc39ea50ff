package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class RenderPipelines {
    /** The transforms, projection and fog uniforms. */
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET =
            new RenderPipeline.Snippet(List.of("DynamicTransforms", "Projection", "Fog"));

    private RenderPipelines() {
    }
}
