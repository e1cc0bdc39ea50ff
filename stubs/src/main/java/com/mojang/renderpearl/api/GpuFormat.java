package com.mojang.renderpearl.api;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public enum GpuFormat {
    R8_UINT(1),
    R32_FLOAT(4),
    R32_UINT(4),
    RGBA8_UNORM(4),
    RGBA32_FLOAT(16),
    RGBA32_UINT(16);

    private final int bytes;

    GpuFormat(int bytes) {
        this.bytes = bytes;
    }

    /** Bytes per texel. */
    public int bytes() {
        return bytes;
    }
}
