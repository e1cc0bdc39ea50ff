package net.minecraft.world.level.levelgen;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class RandomState {
    private final NoiseRouter router;
    private final MaterialSystem surfaceSystem;
    private final ConcurrentLinkedQueue<DensityBufferPool> pools = new ConcurrentLinkedQueue<>();

    public RandomState(NoiseGeneratorSettings settings) {
        this.router = settings.noiseRouter();
        this.surfaceSystem = new MaterialSystem(settings.defaultBlock(), router.preliminarySurfaceLevel());
    }

    public NoiseRouter router() {
        return router;
    }

    public MaterialSystem surfaceSystem() {
        return surfaceSystem;
    }

    /** A pool of sampling buffers for one thread's job; hand it back with releaseDensityBufferPool. */
    public DensityBufferPool acquireDensityBufferPool() {
        DensityBufferPool p = pools.poll();
        return p != null ? p : new DensityBufferPool();
    }

    public void releaseDensityBufferPool(DensityBufferPool pool) {
        pools.add(pool);
    }

    public DensitySamplerSet samplersWithContext(SamplerContext context) {
        return new DensitySamplerSet(context);
    }

    /** Climate is read a point at a time, so it takes nothing from the context. */
    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler(router.temperature(), router.vegetation());
    }
}
