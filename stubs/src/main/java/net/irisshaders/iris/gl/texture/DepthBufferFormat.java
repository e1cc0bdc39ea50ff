package net.irisshaders.iris.gl.texture;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class DepthBufferFormat {
}
