package net.irisshaders.iris.compat.dh;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisLodRenderProgram {
}
