package net.cyrivio.farview;

import org.slf4j.LoggerFactory;

public final class FarViewMod {
    private static boolean keys;

    private FarViewMod() {
    }

    /**
     * Common setup.
     */
    public static void init() {
        EditedChunks.register();
        StreamServer.register();
    }

    public static void initClient() {
        // another far-view mod takes precedence: this one stays off
        OtherFarViews.Other other = OtherFarViews.installed();
        if (other == null) {
            FarView.register();
            FarKeys.register();
            keys = true;
        } else {
            LoggerFactory.getLogger("sprezfarview").info("Far view: off, as {} is installed", other.name());
            OtherFarViews.register(other);
        }
        FarDev.register();
    }

    /** whether the far-view keys were registered */
    public static boolean keys() {
        return keys;
    }
}
