package net.cyrivio.farview;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.LoggerFactory;

/**
 * The client entry: registers {@link FarView} and the keys, unless another far view mod is
 * installed.
 */
public final class FarViewClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // With another far view mod present, FarView and the keys are never registered.
        OtherFarViews.Other other = OtherFarViews.installed();
        if (other == null) {
            FarView.register();
            FarKeys.register();
        } else {
            LoggerFactory.getLogger("sprezfarview").info("Far view: off, as {} is installed", other.name());
            OtherFarViews.register(other);
        }
        // Registered whether or not another far view mod is installed.
        FarDev.register();
    }
}
