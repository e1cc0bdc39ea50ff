package net.minecraft.world.level.block;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
    }
}
