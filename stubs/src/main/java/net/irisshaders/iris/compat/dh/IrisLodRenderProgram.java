package net.irisshaders.iris.compat.dh;

import net.irisshaders.iris.gl.program.ProgramImages;
import net.irisshaders.iris.gl.program.ProgramSamplers;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

import org.lwjgl.opengl.GL20C;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisLodRenderProgram {
    // Read by name, reflectively, by the mod: keep these names and keep them private.
    private final int id;
    private final ProgramUniforms uniforms = new ProgramUniforms();
    private final ProgramSamplers samplers = new ProgramSamplers();
    private final CustomUniforms customUniforms;
    private final ProgramImages images = new ProgramImages();

    public final String name;
    public final boolean shadow, translucent;
    // Uniform locations, -1 where the program has none.
    public int modelOffsetUniform = -1;
    public int modelViewUniform = -1;
    public int modelViewInverseUniform = -1;
    public int projectionUniform = -1;
    public int projectionInverseUniform = -1;
    public int normalMatrix3fUniform = -1;
    public int mircoOffsetUniform = -1;
    public int worldYOffsetUniform = -1;
    public int clipDistanceUniform = -1;

    /** id: the linked GL program, 0 for none */
    public IrisLodRenderProgram(String name, int id, boolean shadow, boolean translucent, CustomUniforms custom) {
        this.name = name;
        this.id = id;
        this.shadow = shadow;
        this.translucent = translucent;
        this.customUniforms = custom;
    }

    /** The program for a far-terrain source; compiling it is left to the stand-in Iris, so none is linked yet. */
    public static IrisLodRenderProgram createProgram(String name, boolean shadow, boolean translucent,
                                                     ProgramSource source, CustomUniforms custom,
                                                     IrisRenderingPipeline pipeline) {
        return new IrisLodRenderProgram(name, 0, shadow, translucent, custom);
    }

    public void bind() {
        GL20C.glUseProgram(this.id);
    }

    public void unbind() {
        GL20C.glUseProgram(0);
    }

    public void free() {
        if (this.id != 0)
            GL20C.glDeleteProgram(this.id);
    }
}
