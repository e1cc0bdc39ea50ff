package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    public TextureAtlas(Identifier location, int width, int height) {
        super(new GpuTextureView(location.toString(), width, height));
    }
}
