package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
