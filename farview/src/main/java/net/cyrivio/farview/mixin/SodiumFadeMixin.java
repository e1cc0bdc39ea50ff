/*
 * Overrides the result of Sodium's per-section fade check so sections appear at once while the far
 * view is active.
 */
package net.cyrivio.farview.mixin;

import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns off Sodium's section fade-in while the far view is active.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", remap = false)
abstract class SodiumFadeMixin {

    @Inject(method = "consumeFade", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void sprezfarview$noFade(CallbackInfoReturnable<Boolean> cir) {
        // Only a true result is replaced, and only while FarView.active(); a false result passes
        // through, so the hook never turns a fade on.
        if (cir.getReturnValueZ() && FarView.active()) {
            cir.setReturnValue(false);
        }
    }
}
