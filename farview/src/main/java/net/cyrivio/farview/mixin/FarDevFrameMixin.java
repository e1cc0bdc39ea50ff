package net.cyrivio.farview.mixin;

import net.minecraft.client.Minecraft;
import net.cyrivio.farview.FarDev;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Dev hook: notifies FarDev at the start of every frame (each pass of the game loop) while FRAMES is positive. */
@Mixin(Minecraft.class)
abstract class FarDevFrameMixin {

    /**
     * Runs at the start of every pass of the game loop, before any of its own work.
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void sprezfarview$frame(boolean renderLevel, CallbackInfo ci) {
        // When FRAMES is zero or negative the hook does nothing.
        if (FarDev.FRAMES > 0) {
            FarDev.frame();
        }
    }
}
