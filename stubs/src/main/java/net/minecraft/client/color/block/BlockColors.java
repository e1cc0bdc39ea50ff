package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    /** The sources by tint index, for each block. */
    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(tints));
    }

    /** Null when the block has no source at that index. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        return list == null || tintIndex < 0 || tintIndex >= list.size() ? null : list.get(tintIndex);
    }
}
