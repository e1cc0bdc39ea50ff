package net.caffeinemc.mods.sodium.api.config;

import net.minecraft.resources.Identifier;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public interface ConfigState {
    boolean readBooleanOption(Identifier id);

    <E extends Enum<E>> E readEnumOption(Identifier id, Class<E> type);
}
