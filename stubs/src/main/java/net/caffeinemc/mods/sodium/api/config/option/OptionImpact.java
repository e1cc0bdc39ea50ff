package net.caffeinemc.mods.sodium.api.config.option;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public enum OptionImpact {
    LOW, MEDIUM, HIGH, VARIES
}
