package com.mojang.renderpearl.api.textures;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
