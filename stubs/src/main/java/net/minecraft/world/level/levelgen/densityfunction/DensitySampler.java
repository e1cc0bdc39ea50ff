package net.minecraft.world.level.levelgen.densityfunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface DensitySampler {
    double sample(int x, int y, int z);

    /** A sampler tied to a context, whose pool its buffers come from. */
    final class Bound {
        private final DensitySampler sampler;
        private final SamplerContext context;

        public Bound(DensitySampler sampler, SamplerContext context) {
            this.sampler = sampler;
            this.context = context;
        }

        /** Every point of the volume, indexed as the volume says; close the buffer to hand it back. */
        public ScopedDensityBuffer sampleVolume(DensityVolume v) {
            int n = v.size();
            DensityBufferPool pool = context.bufferArena();
            float[] out = pool == null ? new float[n] : pool.acquire(n);
            for (int i = 0; i < v.countX(); i++) for (int j = 0; j < v.countZ(); j++) for (int k = 0; k < v.countY(); k++) {
                out[v.indexUnchecked(i, k, j)] = (float) sampler.sample(v.blockX(i), v.blockY(k), v.blockZ(j));
            }
            return new ScopedDensityBuffer(out, n, pool);
        }
    }
}
