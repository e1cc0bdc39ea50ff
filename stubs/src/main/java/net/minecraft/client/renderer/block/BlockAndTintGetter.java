package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BlockAndTintGetter extends BlockGetter {
}
