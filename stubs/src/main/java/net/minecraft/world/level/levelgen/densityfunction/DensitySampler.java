package net.minecraft.world.level.levelgen.densityfunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface DensitySampler {
    double sample(int x, int y, int z);

    /** count values up the column x, z from y0, stepY apart, into out from index from; samplers with a 2-D part override it to work that out once. */
    default void sampleColumn(int x, int z, int y0, int stepY, double[] out, int from, int count) {
        for (int k = 0; k < count; k++) out[from + k] = sample(x, y0 + k * stepY, z);
    }

    /** A sampler tied to a context, whose pool its buffers come from. */
    final class Bound {
        private final DensitySampler sampler;
        private final SamplerContext context;

        public Bound(DensitySampler sampler, SamplerContext context) {
            this.sampler = sampler;
            this.context = context;
        }

        public DensitySampler sampler() {
            return sampler;
        }

        /** Every point of the volume, indexed as the volume says; close the buffer to hand it back. */
        public ScopedDensityBuffer sampleVolume(DensityVolume v) {
            int n = v.size(), ny = v.countY();
            DensityBufferPool pool = context.bufferArena();
            float[] out = pool == null ? new float[n] : pool.acquire(n);
            double[] column = new double[ny];
            // y runs fastest in the buffer, so each column is one run.
            for (int i = 0; i < v.countX(); i++) for (int j = 0; j < v.countZ(); j++) {
                sampler.sampleColumn(v.blockX(i), v.blockZ(j), v.blockY(0), v.stepY(), column, 0, ny);
                int at = v.indexUnchecked(i, 0, j);
                for (int k = 0; k < ny; k++) out[at + k] = (float) column[k];
            }
            return new ScopedDensityBuffer(out, n, pool);
        }
    }
}
