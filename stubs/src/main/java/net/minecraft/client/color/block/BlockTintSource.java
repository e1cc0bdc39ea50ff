package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface BlockTintSource {
    /** The RGB tint for the state with no world around it. */
    int color(BlockState state);
}
