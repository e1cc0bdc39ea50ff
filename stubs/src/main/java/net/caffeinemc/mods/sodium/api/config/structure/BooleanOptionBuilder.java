package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.Identifier;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class BooleanOptionBuilder extends OptionBuilder<Boolean, BooleanOptionBuilder> {
    public BooleanOptionBuilder(Identifier id) {
        super(id);
    }
}
