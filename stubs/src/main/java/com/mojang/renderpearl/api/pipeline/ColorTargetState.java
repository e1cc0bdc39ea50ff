package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public record ColorTargetState(boolean blend, int writeMask) {
    /** No blending, all four channels written. */
    public static final ColorTargetState DEFAULT = new ColorTargetState(false, 0xF);
}
