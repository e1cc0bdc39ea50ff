package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class GameRenderer {
    private final Camera mainCamera;
    private final RenderTarget mainRenderTarget;
    private final GpuTextureView lightmap = new GpuTextureView("Lightmap", 16, 16);

    public GameRenderer(Camera mainCamera, RenderTarget mainRenderTarget) {
        this.mainCamera = mainCamera;
        this.mainRenderTarget = mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }

    /** The far plane of the frame's projection: four times the view distance, at least 32 blocks. */
    public float getDepthFar() {
        return Math.max(Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 4f, 32f);
    }
}
