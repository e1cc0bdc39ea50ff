package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record BakedQuad(Direction direction, MaterialInfo materialInfo) {

    /** The quad's texture and tint source index, -1 for untinted. */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
    }
}
