package net.minecraft.world.level.levelgen.material.rule;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface MaterialRule {
}
