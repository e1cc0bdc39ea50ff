package com.mojang.renderpearl.api.textures;

import java.util.OptionalDouble;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class GpuSampler implements AutoCloseable {
    public final AddressMode addressU;
    public final AddressMode addressV;
    public final FilterMode minFilter;
    public final FilterMode magFilter;
    public final int maxAnisotropy;
    public final OptionalDouble maxLod;
    private boolean closed;

    public GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
            int maxAnisotropy, OptionalDouble maxLod) {
        this.addressU = addressU;
        this.addressV = addressV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag; there is no GPU sampler object to release, as there would be in the
        // game.
        closed = true;
    }
}
