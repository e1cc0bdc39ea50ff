package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class AbstractTexture implements AutoCloseable {
    protected GpuTextureView textureView;

    public AbstractTexture(GpuTextureView textureView) {
        this.textureView = textureView;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    @Override
    public void close() {
        if (textureView != null) textureView.close();
    }
}
