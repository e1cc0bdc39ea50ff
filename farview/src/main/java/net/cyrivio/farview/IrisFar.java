package net.cyrivio.farview;

/**
 * What the far view asks of Iris, and what it tells it, kept in one class.
 */
public final class IrisFar {
    /**
     * Whether Iris is loaded, resolved on first ask instead of at class load.
     */
    private static Boolean iris;

    static boolean iris() {
        // An ask before the platform is ready answers false without caching, so a later ask can
        // still find Iris.
        if (iris == null) {
            // not known, and not cached, until the platform is ready
            if (!FarPlatform.ready())
                return false;
            iris = FarPlatform.get().loaded("iris");
        }
        return iris;
    }

    private IrisFar() {
    }

    /** whether Iris is here and the far view wants to and can draw */
    public static boolean standsIn() {
        return iris() && FarView.wanted() && FarView.canDraw();
    }

    public static void packBuilt(boolean far) {
        builtFor = far;
    }

    /** reloads the pack when what it was built for no longer matches this frame */
    public static boolean checkFrame() {
        boolean now = standsIn();
        // Nothing is reloaded until packBuilt has been called once. builtFor is updated before the
        // reload, so the next frame does not reload again.
        if (builtFor != null && builtFor != now && shadersOn()) {
            builtFor = now;
            IrisFarHooks.reload();
        }
        return now;
    }

    /**
     * What the pack was last built for; null until it has been told.
     */
    private static Boolean builtFor;

    static boolean shadersOn() {
        return iris() && IrisFarPipeline.packInUse();
    }

    public static int renderDistance() {
        return FarView.plannedReach();
    }

    /** the near plane of the far view's projection, in blocks */
    public static float nearPlane() {
        return 16f;
    }

    public static float farPlane() {
        // The far plane sits at twice the planned reach.
        return 2f * FarView.plannedReach();
    }
}
