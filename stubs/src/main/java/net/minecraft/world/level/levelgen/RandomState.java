package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final MaterialSystem surfaceSystem;
    // Each function bound to the seed once; the samplers are immutable and shared by all threads.
    private final Map<DensityFunction, DensitySampler> samplers = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<DensityBufferPool> pools = new ConcurrentLinkedQueue<>();

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.seed = seed;
        this.router = settings.noiseRouter();
        this.surfaceSystem = new MaterialSystem(settings.defaultBlock(), router.preliminarySurfaceLevel());
    }

    /** The settings' noises seeded from the world seed. */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings, seed);
    }

    public long seed() {
        return seed;
    }

    public NoiseRouter router() {
        return router;
    }

    public MaterialSystem surfaceSystem() {
        return surfaceSystem;
    }

    /** The function bound to this state's seed. */
    public DensitySampler sampler(DensityFunction function) {
        return samplers.computeIfAbsent(function, f -> f.bind(seed));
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
        return new DensitySamplerSet(this, context);
    }

    /** Climate is read a point at a time, so it takes nothing from the context. */
    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler(sampler(router.temperature()), sampler(router.vegetation()), sampler(router.preliminarySurfaceLevel()));
    }
}
