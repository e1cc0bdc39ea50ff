package net.minecraft.world.level.material;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
