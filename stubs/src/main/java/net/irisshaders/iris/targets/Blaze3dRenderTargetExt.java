package net.irisshaders.iris.targets;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public interface Blaze3dRenderTargetExt {
    /** goes up each time the target's depth buffer is remade */
    int iris$getDepthBufferVersion();
}
