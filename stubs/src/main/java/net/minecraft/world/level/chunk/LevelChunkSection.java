/*
 * Holds block states and a non-air count only; the game's section also holds biomes and counts
 * ticking blocks.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonAir;

    /** A section of air. */
    public LevelChunkSection() {
        this(new PalettedContainer<>(Blocks.AIR.defaultBlockState()));
    }

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
        for (int i = 0; i < PalettedContainer.SIZE; i++) if (!states.get(i).isAir()) nonAir++;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
