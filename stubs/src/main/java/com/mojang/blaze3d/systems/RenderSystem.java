package com.mojang.blaze3d.systems;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class RenderSystem {
}
