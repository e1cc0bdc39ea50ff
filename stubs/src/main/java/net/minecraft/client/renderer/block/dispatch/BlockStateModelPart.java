package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface BlockStateModelPart {
    /** The quads culled by the given face, or with null the quads never culled. */
    List<BakedQuad> getQuads(Direction side);
}
