package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public record DepthStencilState(boolean depthTest, boolean depthWrite) {
    /** Test and write depth. */
    public static final DepthStencilState DEFAULT = new DepthStencilState(true, true);
}
