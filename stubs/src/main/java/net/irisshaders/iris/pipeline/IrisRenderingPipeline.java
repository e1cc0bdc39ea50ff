package net.irisshaders.iris.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

import org.lwjgl.opengl.GL11C;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisRenderingPipeline {
    private final CustomUniforms customUniforms = new CustomUniforms();
    // the pack's far-terrain programs, null when it has none
    private final ProgramSource dhTerrain;
    private final ProgramSource dhWater;
    // the pack's colour target the far-terrain programs draw into, made with the first framebuffer over it
    private final int width, height;
    private int colorTarget;
    private final List<GlFramebuffer> framebuffers = new ArrayList<>();
    private final DHCompat dhCompat;
    /** what each far-terrain program drew since the game last cleared this: triangles and samples, by program name */
    public final Map<String, long[]> drawn = new TreeMap<>();

    public IrisRenderingPipeline(ProgramSource dhTerrain, ProgramSource dhWater, boolean renderShadows, int width, int height) {
        this.dhTerrain = dhTerrain;
        this.dhWater = dhWater;
        this.width = width;
        this.height = height;
        // last, as the pipeline is whole once its far-terrain compat is made
        this.dhCompat = new DHCompat(this, renderShadows);
    }

    public CustomUniforms getCustomUniforms() {
        return this.customUniforms;
    }

    public Optional<ProgramSource> getDHTerrainShader() {
        return Optional.ofNullable(this.dhTerrain);
    }

    public Optional<ProgramSource> getDHWaterShader() {
        return Optional.ofNullable(this.dhWater);
    }

    public DHCompat getDHCompat() {
        return this.dhCompat;
    }

    /** a framebuffer drawing into the pack's colour target; its depth is attached by the caller */
    public GlFramebuffer createDHFramebuffer(ProgramSource source, boolean translucent) {
        if (this.colorTarget == 0) {
            this.colorTarget = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, this.colorTarget);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, this.width, this.height, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        }
        GlFramebuffer f = new GlFramebuffer();
        f.addColorAttachment(0, this.colorTarget);
        this.framebuffers.add(f);
        return f;
    }

    /** the frame's translucent pass begins */
    public void beginTranslucents() {
    }

    public void destroy() {
        this.dhCompat.clearPipeline();
        for (GlFramebuffer f : this.framebuffers)
            f.destroy();
        if (this.colorTarget != 0)
            GL11C.glDeleteTextures(this.colorTarget);
    }
}
