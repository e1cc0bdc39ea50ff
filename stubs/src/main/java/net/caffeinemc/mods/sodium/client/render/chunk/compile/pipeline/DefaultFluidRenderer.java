package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class DefaultFluidRenderer {
    /**
     * Whether the fluid's face toward neighborPos is drawn: not against the same fluid, nor against a
     * full block; a place the world does not hold reads as air, so the face is drawn there.
     */
    public boolean isFluidSideExposed(BlockAndTintGetter world, BlockState fluid, BlockPos neighborPos,
                                      Direction dir, float fluidHeight) {
        BlockState next = world.getBlockState(neighborPos);
        if (next.getFluidState().getType() == fluid.getFluidState().getType() && !next.getFluidState().isEmpty())
            return false;
        return !next.getCollisionShape(world, neighborPos).isFull();
    }
}
