// Part of the stand-in game's launcher (a stand-in for what the mod loaders do).
package standin.launch;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

/** Tells Mixin the side (MixinServiceAbstract asks its service agents for it). */
public final class StandinSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return Launch.side();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return null;
    }
}
