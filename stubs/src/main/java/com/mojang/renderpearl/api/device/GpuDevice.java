package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();
    public int buffersMade;

    /**
     * Allocates heap memory only, with no GPU storage behind it.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        buffersMade++;
        return new GpuBuffer(label, usage, size);
    }

    /** The device's one encoder. */
    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    public GpuSampler createSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter,
            FilterMode magFilter, int maxAnisotropy, OptionalDouble maxLod) {
        return new GpuSampler(addressU, addressV, minFilter, magFilter, maxAnisotropy, maxLod);
    }
}
