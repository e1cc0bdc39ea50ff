package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. With Iris
 *  installed the game's render target carries Iris's extension; here it always does. */
public class RenderTarget implements Blaze3dRenderTargetExt {
    public final String label;
    public final boolean useDepth;
    public int width;
    public int height;
    private GpuTextureView color;
    private GpuTextureView depth;
    private int depthVersion;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
        resize(width, height);
    }

    /** Makes fresh views at the new size. */
    public void resize(int width, int height) {
        if (color != null) color.close();
        if (depth != null) depth.close();
        this.width = width;
        this.height = height;
        color = new GpuTextureView(label + " color", width, height);
        depth = useDepth ? new GpuTextureView(label + " depth", width, height) : null;
        depthVersion++;
    }

    @Override
    public int iris$getDepthBufferVersion() {
        return depthVersion;
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    /** Null without depth. */
    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
