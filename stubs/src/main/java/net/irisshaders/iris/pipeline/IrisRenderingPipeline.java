package net.irisshaders.iris.pipeline;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisRenderingPipeline {
}
