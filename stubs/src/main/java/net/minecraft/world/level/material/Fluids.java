package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    static {
        BuiltInRegistries.FLUID.tag(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.tag(FluidTags.LAVA, LAVA);
    }

    private Fluids() {}

    /** Does nothing; calling it makes sure the fluids above are registered. */
    public static void bootstrap() {}

    private static Fluid register(String name) {
        Fluid f = new Fluid();
        BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(name), f);
        return f;
    }
}
