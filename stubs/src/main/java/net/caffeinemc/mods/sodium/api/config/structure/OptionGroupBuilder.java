package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class OptionGroupBuilder {
    public Component name;
    public final List<OptionBuilder<?, ?>> options = new ArrayList<>();

    public OptionGroupBuilder setName(Component name) {
        this.name = name;
        return this;
    }

    public OptionGroupBuilder addOption(OptionBuilder<?, ?> option) {
        this.options.add(option);
        return this;
    }
}
