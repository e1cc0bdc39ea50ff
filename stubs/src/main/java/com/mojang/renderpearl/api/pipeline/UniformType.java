package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
