package net.minecraft.world.level.levelgen.densityfunction;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class DensitySamplerSet {
    private final SamplerContext context;
    // Kept per function when the context enables caches; a set serves one thread.
    private final Map<DensityFunction, DensitySampler.Bound> bound = new HashMap<>();

    public DensitySamplerSet(SamplerContext context) {
        this.context = context;
    }

    public SamplerContext context() {
        return context;
    }

    public DensitySampler.Bound get(DensityFunction function) {
        if (!context.cachesEnabled()) return new DensitySampler.Bound(function::compute, context);
        return bound.computeIfAbsent(function, f -> new DensitySampler.Bound(f::compute, context));
    }
}
