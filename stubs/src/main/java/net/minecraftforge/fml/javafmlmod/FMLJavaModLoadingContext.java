package net.minecraftforge.fml.javafmlmod;

import java.util.Objects;

import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public final class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;

    private final IEventBus modBus;

    public FMLJavaModLoadingContext(IEventBus modBus) {
        this.modBus = Objects.requireNonNull(modBus, "modBus");
    }

    /** The context of the mod being constructed. */
    public static FMLJavaModLoadingContext get() {
        var c = current;
        if (c == null) throw new IllegalStateException("No mod is being loaded");
        return c;
    }

    /** The loader sets this before it constructs a mod. */
    public static void set(FMLJavaModLoadingContext context) {
        current = context;
    }

    public IEventBus getModEventBus() {
        return modBus;
    }
}
