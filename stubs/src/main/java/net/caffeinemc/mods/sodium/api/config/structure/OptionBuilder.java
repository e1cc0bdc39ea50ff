package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public abstract class OptionBuilder<V, B extends OptionBuilder<V, B>> {
    // Everything given is kept as is, for the options page to read.
    public final Identifier id;
    public Component name;
    public Component tooltip;
    public Function<V, Component> tooltipProvider;
    public OptionImpact impact;
    public V defaultValue;
    public Consumer<V> save;
    public Supplier<V> load;
    public StorageEventHandler storageHandler;
    public Predicate<ConfigState> enabledProvider;
    public Identifier[] enabledDependencies = new Identifier[0];

    protected OptionBuilder(Identifier id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setName(Component name) {
        this.name = name;
        return self();
    }

    public B setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    /** a tooltip that follows the value */
    public B setTooltip(Function<V, Component> tooltip) {
        this.tooltipProvider = tooltip;
        return self();
    }

    public B setImpact(OptionImpact impact) {
        this.impact = impact;
        return self();
    }

    public B setDefaultValue(V value) {
        this.defaultValue = value;
        return self();
    }

    public B setBinding(Consumer<V> save, Supplier<V> load) {
        this.save = save;
        this.load = load;
        return self();
    }

    public B setStorageHandler(StorageEventHandler handler) {
        this.storageHandler = handler;
        return self();
    }

    /** dependencies: the options whose changes make the page ask the provider again */
    public B setEnabledProvider(Predicate<ConfigState> provider, Identifier... dependencies) {
        this.enabledProvider = provider;
        this.enabledDependencies = dependencies.clone();
        return self();
    }
}
