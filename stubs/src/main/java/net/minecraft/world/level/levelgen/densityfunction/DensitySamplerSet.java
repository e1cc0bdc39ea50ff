package net.minecraft.world.level.levelgen.densityfunction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.RandomState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class DensitySamplerSet {
    private final RandomState random;
    private final SamplerContext context;
    // Kept per function when the context enables caches; a set serves one thread.
    private final Map<DensityFunction, DensitySampler.Bound> bound = new HashMap<>();

    /** Samplers of the random state's seeded functions, with the context's buffers. */
    public DensitySamplerSet(RandomState random, SamplerContext context) {
        this.random = random;
        this.context = context;
    }

    public SamplerContext context() {
        return context;
    }

    public DensitySampler.Bound get(DensityFunction function) {
        if (!context.cachesEnabled()) return new DensitySampler.Bound(random.sampler(function), context);
        return bound.computeIfAbsent(function, f -> new DensitySampler.Bound(random.sampler(f), context));
    }
}
