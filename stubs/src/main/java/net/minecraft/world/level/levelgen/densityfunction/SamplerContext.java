/*
 * Immutable sampler settings made through Builder; a builder left untouched gives an empty
 * user-field map, no buffer pool and caches off.
 */
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextMap;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class SamplerContext {
    private final ContextMap userFields;
    private final DensityBufferPool bufferArena;
    private final boolean caches;

    private SamplerContext(ContextMap userFields, DensityBufferPool bufferArena, boolean caches) {
        this.userFields = userFields;
        this.bufferArena = bufferArena;
        this.caches = caches;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ContextMap userFields() {
        return userFields;
    }

    /** Where sampled buffers come from; null to allocate each. */
    public DensityBufferPool bufferArena() {
        return bufferArena;
    }

    public boolean cachesEnabled() {
        return caches;
    }

    public static final class Builder {
        private ContextMap userFields = ContextMap.builder().build();
        private DensityBufferPool bufferArena;
        private boolean caches;

        public Builder setUserFields(ContextMap userFields) {
            this.userFields = userFields;
            return this;
        }

        public Builder useBufferArena(DensityBufferPool pool) {
            this.bufferArena = pool;
            return this;
        }

        public Builder enableCaches() {
            this.caches = true;
            return this;
        }

        public SamplerContext build() {
            return new SamplerContext(userFields, bufferArena, caches);
        }
    }
}
