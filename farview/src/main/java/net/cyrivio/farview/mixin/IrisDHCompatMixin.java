/*
 * Overrides Iris's Distant Horizons compatibility queries with FarView's own values whenever
 * IrisFar.standsIn() holds, and otherwise lets Iris's code run unchanged. Each query hook injects
 * at the head of its method and cancels it only by setting a return value; when the guard is false
 * it returns without touching the callback. The constructor and clearPipeline hooks never cancel
 * and only report the pipeline's creation and teardown to IrisFarHooks, which also supplies the
 * projection and the depth textures. With @Pseudo and require = 0, a missing target class or
 * method leaves a hook unapplied instead of failing the load.
 */
package net.cyrivio.farview.mixin;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.cyrivio.farview.IrisFar;
import net.cyrivio.farview.IrisFarHooks;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers Iris's Distant Horizons compatibility queries on FarView's behalf while
 * {@link IrisFar#standsIn()}, and tracks the pipeline's creation and teardown.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompat", remap = false)
abstract class IrisDHCompatMixin {

    @Inject(method = "hasRenderingEnabled", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$enabled(CallbackInfoReturnable<Boolean> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Unlike the other queries, this one is guarded by IrisFar.checkFrame() itself; a false answer
     * falls through to Iris and never forces false.
     */
    @Inject(method = "checkFrame", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$frame(CallbackInfoReturnable<Boolean> cir) {
        if (IrisFar.checkFrame()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getFarPlane", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$farPlane(CallbackInfoReturnable<Float> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(IrisFar.farPlane());
        }
    }

    @Inject(method = "getNearPlane", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$nearPlane(CallbackInfoReturnable<Float> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(IrisFar.nearPlane());
        }
    }

    @Inject(method = "getRenderDistance", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$renderDistance(CallbackInfoReturnable<Integer> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(IrisFar.renderDistance());
        }
    }

    @Inject(method = "getProjection()Lorg/joml/Matrix4f;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$projection(CallbackInfoReturnable<Matrix4f> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(IrisFarHooks.projection());
        }
    }

    /**
     * Forces false only while standing in; otherwise Iris's own answer about the last pack is
     * kept.
     */
    @Inject(method = "lastPackIncompatible", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void sprezfarview$compatible(CallbackInfoReturnable<Boolean> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Injected at RETURN so the compat object is fully built before IrisFarHooks sees the
     * pipeline; renderShadows is not used.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void sprezfarview$created(IrisRenderingPipeline pipeline, boolean renderShadows,
                                      CallbackInfo ci) {
        IrisFarHooks.created(pipeline);
    }

    /**
     * Injected at HEAD, so IrisFarHooks is told before Iris clears its own pipeline state.
     */
    @Inject(method = "clearPipeline", at = @At("HEAD"), remap = false, require = 0)
    private void sprezfarview$cleared(CallbackInfo ci) {
        IrisFarHooks.cleared();
    }

    /**
     * The two depth getters hand out FarView's textures, one with water and one without, in place
     * of Iris's.
     */
    @Inject(method = "getDepthTex", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void sprezfarview$depth(CallbackInfoReturnable<Integer> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(IrisFarHooks.depthTexture());
        }
    }

    @Inject(method = "getDepthTexNoTranslucent", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void sprezfarview$depthNoWater(CallbackInfoReturnable<Integer> cir) {
        if (IrisFar.standsIn()) {
            cir.setReturnValue(IrisFarHooks.depthTextureNoWater());
        }
    }
}
