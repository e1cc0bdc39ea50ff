package net.cyrivio.farview.api;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A source of distant terrain. FarView draws the columns and trees it hands out; block states and
 * biomes are referred to by id and resolved through {@link #state} and {@link #biome}.
 */
public interface FarSource {
    /**
     * One level of detail as columns.
     */
    FarColumns lod(int x0, int z0, int n, int stride);

    int stateCount();

    /**
     * Turns a block state id from the columns back into a block state.
     */
    BlockState state(int id);

    /**
     * Turns a biome id from the columns back into a biome.
     */
    Biome biome(int id);

    /** Integers per tree in {@link #trees}. */
    static final int TREE_INTS = 10;

    /**
     * Where to draw distant trees, {@link #TREE_INTS} integers per tree.
     */
    int[] trees(int x0, int z0, int n, int stride);

    String describe();
}
