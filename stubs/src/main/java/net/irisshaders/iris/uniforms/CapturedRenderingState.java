package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    // the world's matrices of the frame being drawn
    private final Matrix4f gbufferModelView = new Matrix4f();
    private final Matrix4f gbufferProjection = new Matrix4f();

    public Matrix4fc getGbufferModelView() {
        return this.gbufferModelView;
    }

    public void setGbufferModelView(Matrix4fc m) {
        this.gbufferModelView.set(m);
    }

    public Matrix4fc getGbufferProjection() {
        return this.gbufferProjection;
    }

    public void setGbufferProjection(Matrix4fc m) {
        this.gbufferProjection.set(m);
    }
}
