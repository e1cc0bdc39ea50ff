package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public record BindGroupLayout(List<Entry> entries) {

    /** One binding; format is null except for texel buffers. */
    public record Entry(String name, UniformType type, GpuFormat format) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            return withUniform(name, type, null);
        }

        public Builder withUniform(String name, UniformType type, GpuFormat format) {
            for (Entry e : entries)
                if (e.name().equals(name)) throw new IllegalArgumentException("Uniform " + name + " bound twice");
            entries.add(new Entry(name, type, format));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(entries));
        }
    }
}
