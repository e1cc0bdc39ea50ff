package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BlockStateModel {
    /** Adds the parts this model draws, variants picked with the random. */
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    BakedQuad.MaterialInfo particleMaterial();
}
