package net.minecraft.client.renderer.texture;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    /** The sprite's corners in the atlas, 0 to 1. */
    public TextureAtlasSprite(SpriteContents contents, float u0, float v0, float u1, float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
