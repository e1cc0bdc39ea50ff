/*
 * Rebuilds the per-column surface data of one 16×16 chunk from its actual block sections and
 * compares it with the generated column data. convert scans each column downward from the top
 * present section to find the ground span. It derives cap, water, surface, soil and rock from the
 * blocks around that span, and collects the blocks above into one shared run list that each column
 * indexes through RUNS_FROM and RUNS. differs, built, unnatural and explain then read only the
 * resulting Edit and the generated FarColumns, both laid out as 256 columns of FarColumns.INTS
 * ints, with callers supplying block ids and predicates over them.
 */
package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.cyrivio.farview.api.FarColumns;

/**
 * Replaces the surface of a generated column with the world's edited surface: ground, cap, water
 * surface, materials and the runs of blocks standing above the ground, and judges whether an edit
 * differs enough from the generated terrain to be worth drawing.
 */
final class EditedColumns {
    /** How far below the generated ground (or the window top) the ground search reaches. */
    private static final int DIG = 24;

    /** Runs kept per column. */
    private static final int MAX_RUNS = 48;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private EditedColumns() {}

    /** Per-column data, 16 ints per column, and the flattened runs as `[fromY, endY, state]` triples. */
    record Edit(int[] columns, int[] runs) {}

    /** The block sections of one chunk, bottom section at {@code minY}. */
    record Blocks16(PalettedContainer<BlockState>[] sections, int minY) {
        BlockState get(int x, int y, int z) {
            // Section index comes from the height above minY: with minY -64 and y 70 this is 134
            // >> 4 = 8, and y & 15 gives 6, which is the local height when minY is a multiple of
            // 16.
            int s = (y - minY) >> 4;
            // Heights below the bottom, above the last section or inside an absent section read as
            // air, so convert may probe past the chunk's ends without checks.
            if (s < 0 || s >= sections.length || sections[s] == null) return Blocks.AIR.defaultBlockState();
            return sections[s].get(x, y & 15, z);
        }

        /** One above the highest present section, or {@code minY} when there is none. */
        int top() {
            // Scans from the highest section down: with minY -64 and section 7 the highest present
            // one, the result is -64 + 128 = 64, the exclusive upper bound used by every column
            // scan in convert.
            for (int s = sections.length - 1; s >= 0; s--) if (sections[s] != null) return minY + 16 * (s + 1);
            return minY;
        }
    } private enum Kind { OPEN, WATER, ICE, TREE, SOLID }

    /**
     * The order of tests settles overlaps: air is open first, and tree tags win over ice and over
     * any collision shape, so logs and leaves are never taken as ground.
     */
    private static Kind kind(BlockState s) {
        if (s.isAir()) return Kind.OPEN;
        if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)) return Kind.TREE;
        if (s.is(BlockTags.ICE)) return Kind.ICE;
        boolean empty = s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        // Only water without a collision shape counts as WATER; a waterlogged block with a shape
        // falls through and becomes SOLID.
        if (!s.getFluidState().isEmpty() && s.getFluidState().is(FluidTags.WATER) && empty) return Kind.WATER;
        // lava counts as solid ground
        if (s.getFluidState().is(FluidTags.LAVA)) return Kind.SOLID;
        return empty ? Kind.OPEN : Kind.SOLID;
    }

    /** Snow layers, or any block with a collision shape smaller than a full block. */
    private static boolean partial(BlockState s) {
        // Snow is matched by block, so every layer count is partial whatever its collision shape.
        if (s.is(Blocks.SNOW)) return true;
        VoxelShape shape = s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // Shapeless blocks are not partial; kind treats them as OPEN instead.
        return !shape.isEmpty() && !Block.isShapeFullBlock(shape);
    }

    /** Converts the chunk's blocks into columns, falling back to the generated column where no ground is found. */
    static Edit convert(Blocks16 b, FarColumns gen, ToIntFunction<BlockState> id) {
        int w = FarColumns.INTS;
        // One INTS-wide slot per column, indexed by z * 16 + x.
        int[] out = new int[256 * w];
        // Runs of all columns share this list; each column records where its own range starts.
        List<int[]> runs = new ArrayList<>();
        int top = b.top();
        int[] g = gen.columns();
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int k = z * 16 + x, o = k * w;
            int genGround = g[o + FarColumns.GROUND];
            // The search floor lies DIG blocks below the lower of the generated ground and the
            // top, clamped to the chunk bottom: with genGround 64 and top 128 it stops at 40.
            int lo = Math.max(b.minY(), Math.min(genGround, top) - DIG);
            int groundTop = Integer.MIN_VALUE;
            // Walks down through solid spans and accepts one as ground only when its bottom
            // reaches below the generated ground or hits the floor, so a floating span at 90..92
            // over generated ground 64 is skipped and the search continues beneath it.
            for (int y = top - 1; y >= lo; y--) {
                if (kind(b.get(x, y, z)) == Kind.SOLID) {
                    int bottom = y;
                    // find the bottom of this solid span
                    while (bottom - 1 >= lo && kind(b.get(x, bottom - 1, z)) == Kind.SOLID) bottom--;
                    if (bottom <= genGround - 1 || bottom == lo) { groundTop = y; break; }
                    // Setting y to the span bottom lets the loop's decrement resume just below the
                    // span, at a block already known not to be solid.
                    y = bottom;
                }
            }
            if (groundTop == Integer.MIN_VALUE) {
                // no ground found: keep the generated column
                System.arraycopy(g, o, out, o, w);
                // The copied run range points into the generated runs, not this edit's list, so it
                // is reset to an empty range at the current end of the list.
                out[o + FarColumns.RUNS_FROM] = runs.size();
                out[o + FarColumns.RUNS] = 0;
                continue;
            }
            BlockState surface = b.get(x, groundTop, z);
            // ground is exclusive, one above the top solid block, unless a partial cap takes that
            // block's place.
            int cap = -1, ground = groundTop + 1;
            if (partial(surface) && kind(b.get(x, groundTop - 1, z)) == Kind.SOLID) {
                // a partial block on solid ground becomes the cap
                cap = id.applyAsInt(surface); ground = groundTop; surface = b.get(x, groundTop - 1, z);
            } else if (b.get(x, ground, z).is(Blocks.SNOW)) {
                // Snow lying on full ground becomes the cap while ground stays one above the solid
                // top.
                cap = id.applyAsInt(b.get(x, ground, z));
            }
            // The soil sample is the block directly below the surface block at ground - 1.
            BlockState soil = b.get(x, ground - 2, z);
            int soilDepth = 0;
            // Counts identical states downward, at most 8: grass at 69 over dirt at 68, 67, 66 and
            // stone at 65 gives soil dirt, depth 3 and rock stone. A non-solid sample makes the
            // surface double as soil with depth 0.
            if (kind(soil) == Kind.SOLID) while (soilDepth < 8 && b.get(x, ground - 2 - soilDepth, z) == soil) soilDepth++;
            else soil = surface;
            BlockState rock = b.get(x, ground - 2 - soilDepth, z);
            int rockId = kind(rock) == Kind.SOLID ? id.applyAsInt(rock) : g[o + FarColumns.ROCK];
            int y = ground, water = Integer.MIN_VALUE;
            boolean ice = false;
            // Climbs through contiguous water and ice from ground; ice is set only when the last
            // block climbed is ice, and water becomes the exclusive top of that stack, staying
            // MIN_VALUE when there is none.
            for (; y < top; y++) {
                Kind kd = kind(b.get(x, y, z));
                if (kd != Kind.WATER && kd != Kind.ICE) break;
                ice = kd == Kind.ICE;
            }
            if (y > ground) water = y;
            out[o + FarColumns.GROUND] = ground;
            out[o + FarColumns.CAP] = cap;
            out[o + FarColumns.WATER] = water;
            out[o + FarColumns.ICE] = ice ? 1 : 0;
            out[o + FarColumns.SURFACE] = id.applyAsInt(surface);
            out[o + FarColumns.SOIL] = id.applyAsInt(soil);
            out[o + FarColumns.ROCK] = rockId;              // rock couldn't be read -> the generated value
            out[o + FarColumns.SOIL_DEPTH] = soilDepth;
            out[o + FarColumns.BIOME] = g[o + FarColumns.BIOME];            // taken over from the generated column
            // No tree data is built here: crown and trunk fields get empty markers, and any logs
            // or leaves appear only as runs.
            out[o + FarColumns.CROWN_BOTTOM] = Integer.MIN_VALUE;
            out[o + FarColumns.CROWN_TOP] = Integer.MIN_VALUE;
            out[o + FarColumns.FOLIAGE] = -1;
            out[o + FarColumns.TRUNK] = -1;
            out[o + FarColumns.TRUNK_FOOT] = Integer.MIN_VALUE;

            // runs of equal blocks above the ground, cap and water
            int first = runs.size();
            // Runs start above the cap and above any water surface: ground 70 with a cap and no
            // water starts at 71, and ground 70 with water up to 75 starts at 75.
            int from = Math.max(ground + (cap >= 0 ? 1 : 0), water == Integer.MIN_VALUE ? ground : water);
            // Stops after MAX_RUNS runs for this column, so anything higher is dropped.
            for (int ry = from; ry < top && runs.size() - first < MAX_RUNS; ) {
                BlockState s = b.get(x, ry, z);
                Kind kd = kind(s);
                // Air and water split runs but are never stored.
                if (s.isAir() || kd == Kind.WATER) { ry++; continue; }
                // Runs merge by block, not state, so stairs of different facings stack into one
                // run carrying the id of its lowest state; end is exclusive.
                int end = ry + 1;
                while (end < top && b.get(x, end, z).getBlock() == s.getBlock()) end++;
                runs.add(new int[]{ry, end, id.applyAsInt(s)});
                ry = end;
            }
            out[o + FarColumns.RUNS_FROM] = first;
            out[o + FarColumns.RUNS] = runs.size() - first;
        }
        // Flattened as triples, so run r lives at 3 * r in the runs array that RUNS_FROM indexes.
        int[] flat = new int[3 * runs.size()];
        for (int r = 0; r < runs.size(); r++) System.arraycopy(runs.get(r), 0, flat, 3 * r, 3);
        return new Edit(out, flat);
    }

    /** Whether the edit differs from the generated columns: tops raised or dug by two or more, or trees felled. */
    static boolean differs(Edit e, FarColumns gen, boolean exactTrees, IntPredicate tree, IntPredicate solid) {
        int w = FarColumns.INTS;
        int raised = 0, felled = 0, dug = 0;
        int[] g = gen.columns(), gr = gen.runs();
        for (int k = 0; k < 256; k++) {
            int o = k * w;
            // A column's top is the larger of its first int and the highest end of its solid
            // non-tree runs; top returns MIN_VALUE when no run qualifies, so the first int decides
            // then.
            int eb = Math.max(e.columns()[o], top(e.columns(), e.runs(), o, false, tree, solid)) ;
            int gb = Math.max(g[o], top(g, gr, o, false, tree, solid));
            // Differences of one block are ignored: an edit top of 70 against a generated 68
            // counts as raised, 69 does not.
            if (eb >= gb + 2) raised++;
            else if (gb >= eb + 2) dug++;
            // Felling counts only with exactTrees, for columns whose generated runs hold a tree
            // state that the edited runs lack.
            if (exactTrees && trees(g, gr, o, tree) && !trees(e.columns(), e.runs(), o, tree)) felled++;
        }
        // Three raised columns are enough, while felling needs 12 columns and digging half of the
        // 256.
        return raised >= 3 || felled >= 12 || dug >= 128;
    }

    /** Whether the player built here: columns topped by an unnatural block, or dug deep below the generated ground. */
    static boolean built(Edit e, FarColumns gen, IntPredicate tree, IntPredicate solid, IntPredicate natural) {
        int w = FarColumns.INTS;
        int built = 0, dug = 0;
        int[] c = e.columns(), r = e.runs(), g = gen.columns();
        for (int k = 0; k < 256; k++) {
            int o = k * w;
            // Starts from the surface state and the first int, then lets the highest solid
            // non-tree run replace both.
            int topState = c[o + FarColumns.SURFACE], top = c[o];
            for (int i = c[o + FarColumns.RUNS_FROM]; i < c[o + FarColumns.RUNS_FROM] + c[o + FarColumns.RUNS]; i++) {
                int st = r[3 * i + 2];
                if (solid.test(st) && !tree.test(st) && r[3 * i + 1] > top) { top = r[3 * i + 1]; topState = st; }
            }
            if (!natural.test(topState)) built++;
            // Counts columns whose first int lies at least 8 below the generated one.
            if (g[o] - c[o] >= 8) dug++;
        }
        return built >= 3 || dug >= 128;
    }

    /** The unnatural top blocks counted by {@link #built}, as text of up to about 200 characters. */
    static String unnatural(Edit e, IntPredicate tree, IntPredicate solid, IntPredicate natural, IntFunction<BlockState> state) {
        StringBuilder b = new StringBuilder();
        int[] c = e.columns(), r = e.runs();
        // Length is checked before each column, so the text can run past 200 by one appended name.
        for (int k = 0; k < 256 && b.length() < 200; k++) {
            // Picks the top state the same way built does, so the names listed match the columns
            // it counts.
            int o = k * FarColumns.INTS, topState = c[o + FarColumns.SURFACE], top = c[o];
            for (int i = c[o + FarColumns.RUNS_FROM]; i < c[o + FarColumns.RUNS_FROM] + c[o + FarColumns.RUNS]; i++) {
                int st = r[3 * i + 2];
                if (solid.test(st) && !tree.test(st) && r[3 * i + 1] > top) { top = r[3 * i + 1]; topState = st; }
            }
            if (!natural.test(topState)) b.append(' ').append(state.apply(topState));
        }
        return b.toString();
    }

    /**
     * Block paths in the minecraft namespace that count as natural beyond the tags and blocks
     * tested in natural.
     */
    private static final Set<String> NATURAL = Set.of("cocoa", "azalea", "flowering_azalea", "lily_pad",
        "sea_pickle", "turtle_egg", "big_dripleaf", "mangrove_roots", "muddy_mangrove_roots", "creaking_heart",
        "pale_moss_block", "pale_moss_carpet", "resin_block", "sulfur", "potent_sulfur", "sulfur_spike", "cinnabar",
        "packed_ice", "glow_lichen", "pointed_dripstone");

    /** Whether a block is one the world generates rather than one a player places. */
    static boolean natural(BlockState s) {
        // Blocks without a collision shape and blocks holding any fluid count as natural whatever
        // they are, so plants and waterlogged blocks are never reported as placed.
        if (s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty() || !s.getFluidState().isEmpty())
            return true;
        Identifier key = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        // Every block of the terraintool namespace counts as natural.
        if (key.getNamespace().equals("terraintool")) return true;
        if (key.getNamespace().equals("minecraft") && NATURAL.contains(key.getPath())) return true;
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT)
            || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT) || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.PODZOL)
            || s.is(Blocks.MYCELIUM) || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.MUD) || s.is(Blocks.MOSS_BLOCK)
            || s.is(Blocks.SAND) || s.is(Blocks.RED_SAND) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.STONE)
            || s.is(Blocks.DEEPSLATE) || s.is(Blocks.TUFF) || s.is(BlockTags.SAND) || s.is(BlockTags.TERRACOTTA)
            || s.is(BlockTags.SNOW) || s.is(BlockTags.ICE) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
            || s.is(Blocks.COAL_ORE) || s.is(Blocks.DEEPSLATE_COAL_ORE) || s.is(BlockTags.IRON_ORES)
            || s.is(BlockTags.COPPER_ORES) || s.is(BlockTags.GOLD_ORES) || s.is(Blocks.REDSTONE_ORE)
            || s.is(Blocks.DEEPSLATE_REDSTONE_ORE) || s.is(Blocks.LAPIS_ORE) || s.is(Blocks.DEEPSLATE_LAPIS_ORE)
            || s.is(Blocks.DIAMOND_ORE) || s.is(Blocks.DEEPSLATE_DIAMOND_ORE) || s.is(Blocks.EMERALD_ORE)
            || s.is(Blocks.DEEPSLATE_EMERALD_ORE) || s.is(BlockTags.CORAL_BLOCKS) || s.is(Blocks.GRAVEL)
            || s.is(Blocks.CLAY) || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
            || s.is(Blocks.CALCITE) || s.is(Blocks.DRIPSTONE_BLOCK) || s.is(Blocks.POINTED_DRIPSTONE) || s.is(Blocks.OBSIDIAN)
            || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.SMOOTH_BASALT)
            || s.is(Blocks.AMETHYST_BLOCK) || s.is(Blocks.BUDDING_AMETHYST) || s.is(Blocks.MOSS_CARPET)
            || s.is(Blocks.SCULK) || s.is(Blocks.BEDROCK)
            || s.is(Blocks.MUSHROOM_STEM) || s.is(Blocks.RED_MUSHROOM_BLOCK) || s.is(Blocks.BROWN_MUSHROOM_BLOCK)
            || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON) || s.is(Blocks.BEE_NEST) || s.is(Blocks.CACTUS)
            || s.is(Blocks.BAMBOO) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.BLUE_ICE) || s.is(Blocks.POWDER_SNOW);
    }

    /**
     * The counts behind {@link #differs} as text, followed by the coordinates, tops and block stack
     * of the first differing column when {@code blocks} is given.
     */
    static String explain(Edit e, FarColumns gen, boolean exactTrees, IntPredicate tree, IntPredicate solid, Blocks16 blocks) {
        int raised = 0, felled = 0, dug = 0, w = FarColumns.INTS;
        int[] g = gen.columns(), gr = gen.runs();
        StringBuilder first = new StringBuilder();
        for (int k = 0; k < 256; k++) {
            int o = k * w;
            int eb = Math.max(e.columns()[o], top(e.columns(), e.runs(), o, false, tree, solid)),
                gb = Math.max(g[o], top(g, gr, o, false, tree, solid));
            // Uses the same two-block threshold as differs; the first such column is described
            // only when blocks is given.
            if (eb >= gb + 2 || gb >= eb + 2) {
                if (eb >= gb + 2) raised++; else dug++;
                if (first.isEmpty() && blocks != null) {
                    // Coordinates are x = k % 16 and z = k / 16, followed by the edit and
                    // generated tops.
                    first.append(String.format(" %d,%d %d/%d [", k % 16, k / 16, eb, gb));
                    // Lists blocks from one above the higher top down to two below the lower one,
                    // highest first.
                    for (int y = Math.max(eb, gb) + 1; y >= Math.min(eb, gb) - 2; y--)
                        first.append(y).append('=').append(BuiltInRegistries.BLOCK.getKey(blocks.get(k % 16, y, k / 16).getBlock()).getPath()).append(' ');
                    first.append(']');
                }
            }
            if (exactTrees && trees(g, gr, o, tree) && !trees(e.columns(), e.runs(), o, tree)) felled++;
        }
        // The counts are reported as text only; the thresholds of differs are not applied here.
        return String.format(" raised %d, felled %d, dug %d;%s", raised, felled, dug, first);
    }

    private static boolean trees(int[] c, int[] runs, int o, IntPredicate tree) {
        // True when any run of the column holds a state the predicate marks as a tree.
        for (int r = c[o + FarColumns.RUNS_FROM]; r < c[o + FarColumns.RUNS_FROM] + c[o + FarColumns.RUNS]; r++) if (tree.test(runs[3 * r + 2])) return true;
        return false;
    }

    /**
     * Highest exclusive end among the column's solid runs, leaving tree runs out unless trees is
     * set; MIN_VALUE when none qualify.
     */
    private static int top(int[] c, int[] runs, int o, boolean trees, IntPredicate tree, IntPredicate solid) {
        int t = Integer.MIN_VALUE;
        for (int r = c[o + FarColumns.RUNS_FROM]; r < c[o + FarColumns.RUNS_FROM] + c[o + FarColumns.RUNS]; r++) {
            int st = runs[3 * r + 2];
            if (solid.test(st) && (trees || !tree.test(st))) t = Math.max(t, runs[3 * r + 1]);
        }
        return t;
    }
}
