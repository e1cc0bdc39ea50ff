package net.caffeinemc.mods.sodium.api.config.structure;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public interface OptionGroupBuilder {
}
