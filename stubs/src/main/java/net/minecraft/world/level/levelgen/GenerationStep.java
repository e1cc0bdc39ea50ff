package net.minecraft.world.level.levelgen;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class GenerationStep {
    private GenerationStep() {}

    /** When, in decorating a chunk, a feature or structure is placed. */
    public enum Decoration {
        UNDERGROUND_STRUCTURES,
        SURFACE_STRUCTURES
    }
}
