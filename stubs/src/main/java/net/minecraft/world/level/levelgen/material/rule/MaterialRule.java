package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface MaterialRule {
    /** The rule made ready to read from the context as it moves. */
    RuleEvaluator compile(MaterialRuleContext context);
}
