package net.minecraft.client.renderer.block.dispatch;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BlockStateModelPart {
}
