package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface RuleEvaluator {
    /** The block the rule puts here, or null when it doesn't apply. */
    BlockState tryApply(int x, int y, int z);
}
