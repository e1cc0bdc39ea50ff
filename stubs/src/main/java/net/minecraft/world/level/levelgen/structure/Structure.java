package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.GenerationStep;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Structure {
    private final GenerationStep.Decoration step;

    public Structure(GenerationStep.Decoration step) {
        this.step = step;
    }

    public GenerationStep.Decoration step() {
        return step;
    }
}
