package net.irisshaders.iris.gl.shader;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class StandardMacros {
}
