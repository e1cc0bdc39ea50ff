package net.irisshaders.iris.uniforms;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class CapturedRenderingState {
}
