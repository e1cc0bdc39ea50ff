package net.cyrivio.farview.mixin;

import net.minecraft.class_1920;
import net.minecraft.class_2350;
import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sodium's fluid face culling: horizontal faces that border a chunk the client
 * does not hold are reported as not exposed. require = 0, so absence of either
 * target class is a quiet no-op.
 */
@Pseudo
@Mixin(targets = {
    "net/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/DefaultFluidRenderer",
    "me/jellysquid/mods/sodium/client/render/chunk/compile/pipeline/FluidRenderer"
}, remap = false)
abstract class SodiumFluidEdgeOldMixin {
    @Inject(method = "isSideExposed", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private void sprezfarview$edge(class_1920 world, int x, int y, int z,
                                   class_2350 dir, float height,
                                   CallbackInfoReturnable<Boolean> cir) {
        // Vertical faces, and any face while FarView is inactive, keep Sodium's own result.
        if (dir.method_10166() == class_2350.class_2351.field_11052 || !FarView.active()) {
            return;
        }
        // Shifting a block coordinate right by 4 floors it to a chunk coordinate, so x = -1 gives
        // chunk -1. Faces toward held chunks keep Sodium's result.
        if (!FarView.clientHolds((x + dir.method_10148()) >> 4, (z + dir.method_10165()) >> 4)) {
            cir.setReturnValue(false);
        }
    }
}
