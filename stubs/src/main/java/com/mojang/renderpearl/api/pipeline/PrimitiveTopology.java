package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class PrimitiveTopology {
}
