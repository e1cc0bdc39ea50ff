/*
 * Compiles a pack's far-terrain program directly with GL and wraps each bind in primitive and
 * sample queries, adding their counts to the pipeline's drawn map; Iris's own class keeps no such
 * counts.
 */
package net.irisshaders.iris.compat.dh;

import net.irisshaders.iris.gl.program.ProgramImages;
import net.irisshaders.iris.gl.program.ProgramSamplers;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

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
    public final int modelOffsetUniform;
    public final int modelViewUniform;
    public final int modelViewInverseUniform;
    public final int projectionUniform;
    public final int projectionInverseUniform;
    public final int normalMatrix3fUniform;
    public final int mircoOffsetUniform;
    public final int worldYOffsetUniform;
    public final int clipDistanceUniform;

    private final IrisRenderingPipeline pipeline;
    // counting what a bind draws: primitives generated, samples passed
    private final int[] queries = new int[2];

    private IrisLodRenderProgram(String name, int id, boolean shadow, boolean translucent, CustomUniforms custom,
                                 IrisRenderingPipeline pipeline) {
        this.name = name;
        this.id = id;
        this.shadow = shadow;
        this.translucent = translucent;
        this.customUniforms = custom;
        this.pipeline = pipeline;
        this.modelOffsetUniform = GL20C.glGetUniformLocation(id, "modelOffset");
        this.modelViewUniform = GL20C.glGetUniformLocation(id, "modelView");
        this.modelViewInverseUniform = GL20C.glGetUniformLocation(id, "modelViewInverse");
        this.projectionUniform = GL20C.glGetUniformLocation(id, "projection");
        this.projectionInverseUniform = GL20C.glGetUniformLocation(id, "projectionInverse");
        this.normalMatrix3fUniform = GL20C.glGetUniformLocation(id, "normalMatrix");
        this.mircoOffsetUniform = GL20C.glGetUniformLocation(id, "microOffset");
        this.worldYOffsetUniform = GL20C.glGetUniformLocation(id, "worldYOffset");
        this.clipDistanceUniform = GL20C.glGetUniformLocation(id, "clipDistance");
        // Iris's own uniforms: "far", the game's view in blocks
        int far = GL20C.glGetUniformLocation(id, "far");
        if (far >= 0)
            this.uniforms.updaters.add(() -> GL20C.glUniform1f(far, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f));
        GL15C.glGenQueries(this.queries);
    }

    /** The program for a far-terrain source, compiled and linked with GL; fails on a source that does not compile or link. */
    public static IrisLodRenderProgram createProgram(String name, boolean shadow, boolean translucent,
                                                     ProgramSource source, CustomUniforms custom,
                                                     IrisRenderingPipeline pipeline) {
        int vertex = shader(name, GL20C.GL_VERTEX_SHADER, source.vertexSource);
        int fragment = shader(name, GL20C.GL_FRAGMENT_SHADER, source.fragmentSource);
        int id = GL20C.glCreateProgram();
        GL20C.glAttachShader(id, vertex);
        GL20C.glAttachShader(id, fragment);
        GL20C.glLinkProgram(id);
        GL20C.glDeleteShader(vertex);
        GL20C.glDeleteShader(fragment);
        if (GL20C.glGetProgrami(id, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(id);
            GL20C.glDeleteProgram(id);
            throw new IllegalStateException("shader pack program " + name + " does not link: " + log);
        }
        return new IrisLodRenderProgram(name, id, shadow, translucent, custom, pipeline);
    }

    private static int shader(String name, int type, String source) {
        int s = GL20C.glCreateShader(type);
        GL20C.glShaderSource(s, source);
        GL20C.glCompileShader(s);
        if (GL20C.glGetShaderi(s, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(s);
            GL20C.glDeleteShader(s);
            throw new IllegalStateException("shader pack program " + name + " does not compile: " + log);
        }
        return s;
    }

    /**
     * Unlike Iris, whose bind also pushes the program's uniforms, samplers, custom uniforms and
     * images, this stub only makes the program current and starts the queries, so the updater
     * lists are never run here.
     */
    public void bind() {
        GL20C.glUseProgram(this.id);
        GL15C.glBeginQuery(GL30C.GL_PRIMITIVES_GENERATED, this.queries[0]);
        GL15C.glBeginQuery(GL15C.GL_SAMPLES_PASSED, this.queries[1]);
    }

    public void unbind() {
        GL15C.glEndQuery(GL30C.GL_PRIMITIVES_GENERATED);
        GL15C.glEndQuery(GL15C.GL_SAMPLES_PASSED);
        long[] d = this.pipeline.drawn.computeIfAbsent(this.name, k -> new long[2]);
        // Reading GL_QUERY_RESULT waits until the draw has finished, a stall that Iris's unbind
        // does not have.
        d[0] += GL15C.glGetQueryObjecti(this.queries[0], GL15C.GL_QUERY_RESULT);
        d[1] += GL15C.glGetQueryObjecti(this.queries[1], GL15C.GL_QUERY_RESULT);
        GL20C.glUseProgram(0);
    }

    public void free() {
        GL20C.glDeleteProgram(this.id);
        GL15C.glDeleteQueries(this.queries);
    }
}
