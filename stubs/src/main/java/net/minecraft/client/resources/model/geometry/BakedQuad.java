package net.minecraft.client.resources.model.geometry;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class BakedQuad {
}
