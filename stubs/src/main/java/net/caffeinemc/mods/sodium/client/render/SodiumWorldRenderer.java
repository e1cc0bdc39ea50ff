package net.caffeinemc.mods.sodium.client.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class SodiumWorldRenderer {
    private static SodiumWorldRenderer instance;

    /** sections whose meshes are built, by packed section position */
    private final LongOpenHashSet ready = new LongOpenHashSet();

    public SodiumWorldRenderer() {
        instance = this;
    }

    /** the renderer of the current level, or null when there is none */
    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (y & 0xFFFFF);
    }

    /** the level is gone: no renderer, nothing ready */
    public void destroy() {
        this.ready.clear();
        if (instance == this)
            instance = null;
    }

    public void setSectionReady(int x, int y, int z, boolean built) {
        if (built)
            this.ready.add(key(x, y, z));
        else
            this.ready.remove(key(x, y, z));
    }

    public boolean isSectionReady(int x, int y, int z) {
        return this.ready.contains(key(x, y, z));
    }
}
