package net.irisshaders.iris.gl.framebuffer;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class GlFramebuffer {
}
