package net.minecraft.world.level.levelgen.structure;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Structure {
}
