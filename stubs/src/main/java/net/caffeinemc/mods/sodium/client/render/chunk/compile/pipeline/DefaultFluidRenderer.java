package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class DefaultFluidRenderer {
    /** Whether the fluid's face toward neighborPos is drawn. This stand-in culls no faces. */
    public boolean isFluidSideExposed(BlockAndTintGetter world, BlockState fluid, BlockPos neighborPos,
                                      Direction dir, float fluidHeight) {
        return true;
    }
}
