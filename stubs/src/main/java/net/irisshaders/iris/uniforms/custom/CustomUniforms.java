package net.irisshaders.iris.uniforms.custom;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class CustomUniforms {
}
