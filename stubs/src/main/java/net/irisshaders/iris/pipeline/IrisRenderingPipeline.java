package net.irisshaders.iris.pipeline;

import java.util.Optional;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisRenderingPipeline {
    private final CustomUniforms customUniforms = new CustomUniforms();
    // the pack's far-terrain programs, null when it has none
    private final ProgramSource dhTerrain;
    private final ProgramSource dhWater;
    private final DHCompat dhCompat;
    /** whether this frame has reached the translucent pass */
    public boolean inTranslucents;

    public IrisRenderingPipeline(ProgramSource dhTerrain, ProgramSource dhWater, boolean renderShadows) {
        this.dhTerrain = dhTerrain;
        this.dhWater = dhWater;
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

    /** a framebuffer for a far-terrain program; its depth is attached by the caller */
    public GlFramebuffer createDHFramebuffer(ProgramSource source, boolean translucent) {
        return new GlFramebuffer();
    }

    public void beginTranslucents() {
        this.inTranslucents = true;
    }

    public void destroy() {
        this.dhCompat.clearPipeline();
    }
}
