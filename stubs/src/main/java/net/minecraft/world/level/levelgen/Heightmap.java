package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** Any block but air. */
        WORLD_SURFACE(s -> !s.isAir()),
        /** Blocks with a collision box, while the world generates: the ground under water. */
        OCEAN_FLOOR_WG(s -> !s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        /** Whether the heightmap counts a block. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
