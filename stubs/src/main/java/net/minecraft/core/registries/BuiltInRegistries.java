package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class BuiltInRegistries {
    // Each is filled by the class holding its constants, made to load on the first read.
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, Blocks::bootstrap);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, Fluids::bootstrap);

    private BuiltInRegistries() {}
}
