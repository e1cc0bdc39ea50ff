package net.cyrivio.farview.mixin;

import net.irisshaders.iris.platform.IrisPlatformHelpers;
import net.cyrivio.farview.IrisFar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Tells the shader pack that something is drawing the distance: while FarView stands in, Iris's
 * standard defines report Distant Horizons as loaded, and FarView records what the pack was built
 * with.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.shader.StandardMacros", remap = false)
abstract class IrisMacrosMixin {

    /**
     * Every isModLoaded call in the define builder passes through here. Only the Distant Horizons
     * id is changed; all other ids get the real answer.
     */
    @Redirect(method = "createStandardEnvironmentDefines",
              at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/platform/IrisPlatformHelpers;isModLoaded(Ljava/lang/String;)Z"),
              remap = false, require = 0)
    private static boolean sprezfarview$far(IrisPlatformHelpers helpers, String id) {
        if ("distanthorizons".equals(id)) {
            boolean far = IrisFar.standsIn();
            // Recorded on every build, so FarView knows whether the current pack was built with
            // the define on.
            IrisFar.packBuilt(far);
            return helpers.isModLoaded(id) || far;
        }
        return helpers.isModLoaded(id);
    }
}
