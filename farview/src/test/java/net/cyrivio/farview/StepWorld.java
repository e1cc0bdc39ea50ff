/*
 * A FarSource for tests that answers each lod request with flat columns and each tree request with
 * no trees. The ground is 67 where x is from 32 to 95 and 64 elsewhere; there is no water, ice,
 * crown or run, and biome 0 maps to the one biome. The refusals counter lets a test make the first
 * reads fail: each lod or trees call takes one from it and throws while it was still positive.
 */
package net.cyrivio.farview;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A test world of one biome: grass over 3 dirt over stone, the ground at 64 and from x = 32 to 95 at 67; or,
 *  bare, columns of no known block. */
class StepWorld implements FarSource {
    /**
     * The biome returned for every id.
     */
    static final Biome BIOME = new Biome(0.8f, 0x91BD59, 0x77AB2F, 0x3F76E4);
    private final boolean bare;
    /** How many reads, of land or trees, are refused before any is answered. */
    final AtomicInteger refusals = new AtomicInteger();

    StepWorld(boolean bare) { this.bare = bare; }

    @Override public FarColumns lod(int x0, int z0, int m, int s) {
        // Land and tree reads share this counter: set to 2, the first two reads of either kind
        // throw and the later ones are answered.
        if (refusals.getAndDecrement() > 0) throw new IllegalStateException("refused");
        int[] c = new int[m * m * FarColumns.INTS];
        for (int j = 0; j < m; j++) for (int i = 0; i < m; i++) {
            // x is the world x of sample i at spacing s. Only x sets the ground, so the step runs
            // along z: with x0 0 and s 4, i = 8 gives x = 32, the first sample on the step.
            int o = (j * m + i) * FarColumns.INTS, x = x0 + i * s;
            // Any field not set below stays -1.
            Arrays.fill(c, o, o + FarColumns.INTS, -1);
            c[o + FarColumns.GROUND] = x >= 32 && x < 96 ? 67 : 64;
            // Bare columns have no surface or rock id, only dirt.
            c[o + FarColumns.SURFACE] = bare ? -1 : Block.getId(Blocks.GRASS_BLOCK.defaultBlockState());
            c[o + FarColumns.SOIL] = Block.getId(Blocks.DIRT.defaultBlockState());
            c[o + FarColumns.ROCK] = bare ? -1 : Block.getId(Blocks.STONE.defaultBlockState());
            c[o + FarColumns.SOIL_DEPTH] = 3;
            c[o + FarColumns.BIOME] = 0;
            c[o + FarColumns.ICE] = c[o + FarColumns.RUNS_FROM] = c[o + FarColumns.RUNS] = 0;
            // Integer.MIN_VALUE marks no water, no crown and no trunk foot.
            c[o + FarColumns.WATER] = c[o + FarColumns.CROWN_BOTTOM] = c[o + FarColumns.CROWN_TOP] = c[o + FarColumns.TRUNK_FOOT] = Integer.MIN_VALUE;
        }
        return new FarColumns(c, new int[0]);
    }

    @Override public int stateCount() { return Block.BLOCK_STATE_REGISTRY.size(); }
    @Override public BlockState state(int id) { return Block.stateById(id); }
    @Override public Biome biome(int id) { return BIOME; }
    @Override public int[] trees(int x, int z, int lod, int cells) {
        if (refusals.getAndDecrement() > 0) throw new IllegalStateException("refused");
        return new int[0];
    }
    @Override public String describe() { return "a step"; }
}
