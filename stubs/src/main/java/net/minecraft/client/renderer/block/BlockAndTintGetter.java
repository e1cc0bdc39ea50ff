package net.minecraft.client.renderer.block;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BlockAndTintGetter {
}
