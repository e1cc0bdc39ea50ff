package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class SpriteContents implements AutoCloseable {
    // Read by the mod through an accessor mixin.
    private final NativeImage originalImage;

    public SpriteContents(NativeImage originalImage) {
        this.originalImage = originalImage;
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
