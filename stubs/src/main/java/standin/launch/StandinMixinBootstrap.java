// Part of the stand-in game's launcher (a stand-in for what the mod loaders do).
package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Names {@link StandinMixinService} to Mixin; nothing to set up before it. */
public final class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Stand-in launcher";
    }

    @Override
    public String getServiceClassName() {
        return StandinMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
