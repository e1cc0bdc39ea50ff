package net.minecraft.world.level.block.state;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class BlockState {
}
