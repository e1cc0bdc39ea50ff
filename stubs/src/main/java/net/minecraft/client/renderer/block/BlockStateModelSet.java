package net.minecraft.client.renderer.block;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models;
    private final BlockStateModel missing;

    public BlockStateModelSet(Map<BlockState, BlockStateModel> models, BlockStateModel missing) {
        this.models = models;
        this.missing = missing;
    }

    /** The state's model, else the missing model. */
    public BlockStateModel get(BlockState state) {
        return models.getOrDefault(state, missing);
    }

    public BakedQuad.MaterialInfo getParticleMaterial(BlockState state) {
        return get(state).particleMaterial();
    }
}
