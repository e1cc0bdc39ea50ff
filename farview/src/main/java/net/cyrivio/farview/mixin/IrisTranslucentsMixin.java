/*
 * Hooks Iris's rendering pipeline so FarView draws its far water during Iris's translucent pass
 * rather than in its own pass.
 */
package net.cyrivio.farview.mixin;

import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the far water once Iris has begun its translucent pass.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
abstract class IrisTranslucentsMixin {

    /**
     * At RETURN, so the water is drawn after Iris has finished starting the translucent pass; the
     * hook never cancels.
     */
    @Inject(method = "beginTranslucents", at = @At("RETURN"), remap = false, require = 0)
    private void sprezfarview$farWater(CallbackInfo ci) {
        FarView.drawWater();
    }
}
