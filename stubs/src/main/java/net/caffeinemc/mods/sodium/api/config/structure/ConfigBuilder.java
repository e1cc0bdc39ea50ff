package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class ConfigBuilder {
    /** the mod whose entry point is given this builder */
    public final String modId;
    /** every mod options block registered through this builder */
    public final List<ModOptionsBuilder> registered = new ArrayList<>();

    public ConfigBuilder(String modId) {
        this.modId = modId;
    }

    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder options = new ModOptionsBuilder(this.modId);
        this.registered.add(options);
        return options;
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public BooleanOptionBuilder createBooleanOption(Identifier id) {
        return new BooleanOptionBuilder(id);
    }

    public IntegerOptionBuilder createIntegerOption(Identifier id) {
        return new IntegerOptionBuilder(id);
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return new EnumOptionBuilder<>(id, type);
    }
}
