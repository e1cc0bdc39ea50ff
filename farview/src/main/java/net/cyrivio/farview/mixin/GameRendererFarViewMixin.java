package net.cyrivio.farview.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pushes the far plane out to the far view's, or the far land is clipped.
 */
@Mixin(GameRenderer.class)
abstract class GameRendererFarViewMixin {

    /**
     * Max only pushes the plane out; depthFar() is 0 while the view is off.
     */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void sprezfarview$depthFar(CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(Math.max(cir.getReturnValueF(), FarView.depthFar()));
    }
}
