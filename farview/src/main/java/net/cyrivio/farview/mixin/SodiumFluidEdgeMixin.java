package net.cyrivio.farview.mixin;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Sodium from drawing fluid side faces at the edge of the loaded area while the far view is
 * active, so water does not end in a wall toward chunks the client does not hold.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer", remap = false)
abstract class SodiumFluidEdgeMixin {

    /**
     * At HEAD, so returning false skips Sodium's own neighbour test. The shift by 4 turns block
     * coordinates into chunk coordinates, and the arithmetic shift keeps negatives right, for
     * example -1 >> 4 = -1 and -17 >> 4 = -2.
     */
    @Inject(method = "isFluidSideExposed", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void sprezfarview$edge(BlockAndTintGetter world, BlockState fluid, BlockPos neighborPos,
                                   Direction dir, float fluidHeight, CallbackInfoReturnable<Boolean> cir) {
        // only horizontal faces toward chunks the client does not hold are hidden
        if (dir.getAxis() != Direction.Axis.Y && FarView.active()
                && !FarView.clientHolds(neighborPos.getX() >> 4, neighborPos.getZ() >> 4)) {
            cir.setReturnValue(false);
        }
    }
}
