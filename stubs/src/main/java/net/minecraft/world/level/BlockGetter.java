package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
}
