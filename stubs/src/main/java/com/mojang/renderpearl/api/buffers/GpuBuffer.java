package com.mojang.renderpearl.api.buffers;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class GpuBuffer {
}
