package net.cyrivio.farview.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.cyrivio.farview.FarView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the far view into the frame.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererFarViewMixin {

    /**
     * After the opaque terrain and before the translucent pass, so the model-view, projection and
     * fog are the frame's.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;renderTranslucentTerrain(Lcom/mojang/blaze3d/pipeline/RenderTarget;)V"))
    private void sprezfarview$draw(DeltaTracker deltaTracker, CallbackInfo ci) {
        FarView.draw(Minecraft.getInstance().gameRenderer.mainRenderTarget());
    }
}
