package net.cyrivio.farview.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pushes the fog out with the far view.
 */
@Mixin(value = FogRenderer.class, priority = 900)
abstract class FogRendererFarViewMixin {

    /**
     * Runs at RETURN, after vanilla has filled the fog data, so it changes the final values.
     */
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void sprezfarview$farFog(Camera camera, int renderDistance, DeltaTracker deltaTracker,
                                     float partialTicks, ClientLevel level, CallbackInfoReturnable<FogData> cir) {
        if (!FarView.active()) {
            return;
        }

        FogData fog = cir.getReturnValue();
        // Max only pushes fog out, never pulls it nearer than vanilla set it.
        fog.renderDistanceStart = Math.max(fog.renderDistanceStart, FarView.fogStart());
        fog.renderDistanceEnd = Math.max(fog.renderDistanceEnd, FarView.fogEnd());

        // an environmental fog that already reaches far is stretched with the view, both ends;
        // short ones (underwater, lava) stay as they are
        if (fog.environmentalEnd >= 256f) {
            // The factor never drops below 1. A fogEnd of 2048 doubles both ends, and 512 leaves
            // them as they are.
            float s = Math.max(1f, FarView.fogEnd() / 1024f);
            fog.environmentalStart *= s;
            fog.environmentalEnd *= s;
        }
    }
}
