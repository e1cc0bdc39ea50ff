package net.irisshaders.iris;

import java.io.IOException;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class Iris {
    /** the shader pack in use, or null with shaders off */
    public static String currentPack;
    /** the pipeline built from the pack; null until made, and again after a reload */
    public static IrisRenderingPipeline pipeline;

    /** Drops the current pipeline; the next frame builds a new one from the pack. */
    public static void reload() throws IOException {
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
    }
}
