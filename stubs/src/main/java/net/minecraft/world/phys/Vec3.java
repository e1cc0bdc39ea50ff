package net.minecraft.world.phys;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Vec3 {
}
