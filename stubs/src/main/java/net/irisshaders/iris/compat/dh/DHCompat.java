package net.irisshaders.iris.compat.dh;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.joml.Matrix4f;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class DHCompat {
    // Distant Horizons is not here: it draws nothing, has no planes and no projection of its own.
    private IrisRenderingPipeline pipeline;
    public final boolean renderShadows;

    public DHCompat(IrisRenderingPipeline pipeline, boolean renderShadows) {
        this.pipeline = pipeline;
        this.renderShadows = renderShadows;
    }

    public static boolean hasRenderingEnabled() {
        return false;
    }

    /** whether the far view is drawn this frame */
    public static boolean checkFrame() {
        return false;
    }

    public static float getNearPlane() {
        return 0f;
    }

    public static float getFarPlane() {
        return 0f;
    }

    public static int getRenderDistance() {
        return 0;
    }

    public static Matrix4f getProjection() {
        return new Matrix4f();
    }

    public static boolean lastPackIncompatible() {
        return false;
    }

    // far depth for the pack to sample: none, 0
    public int getDepthTex() {
        return 0;
    }

    public int getDepthTexNoTranslucent() {
        return 0;
    }

    public void clearPipeline() {
        this.pipeline = null;
    }
}
