package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ModelManager {
    private BlockStateModelSet blockStateModelSet;

    public ModelManager(BlockStateModelSet blockStateModelSet) {
        this.blockStateModelSet = blockStateModelSet;
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** Swapped in on a resource reload. */
    public void setBlockStateModelSet(BlockStateModelSet set) {
        this.blockStateModelSet = set;
    }
}
