package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

/**
 * Stand-in for the game (Minecraft): the stand-in overworld's surface. Sand or gravel under water,
 * bare stone on steep ground, snow high up, sand on beaches and in deserts, else grass over dirt;
 * null (the default block) below.
 */
public record OverworldSurfaceRule(int seaLevel) implements MaterialRule {
    /** Surfaces this high are snow. */
    private static final int SNOW_LINE = 200;
    /** Ground rising this much over two blocks is bare stone. */
    private static final int STEEP = 3;

    @Override
    public RuleEvaluator compile(MaterialRuleContext c) {
        return (x, y, z) -> apply(c, y);
    }

    private BlockState apply(MaterialRuleContext c, int y) {
        int d = c.depth(), top = y + d - 1;
        // The water's top is Integer.MIN_VALUE on dry land.
        if (c.waterHeight() > top) return d > 3 ? null : (top >= seaLevel - 6 ? Blocks.SAND : Blocks.GRAVEL).defaultBlockState();
        if (Math.max(Math.abs(c.slopeX()), Math.abs(c.slopeZ())) >= STEEP) return null;
        Holder<Biome> b = c.biome();
        if (top >= SNOW_LINE || b.is(Biomes.JAGGED_PEAKS)) return d <= 2 ? Blocks.SNOW_BLOCK.defaultBlockState() : null;
        if (b.is(Biomes.STONY_PEAKS)) return null;
        if (b.is(Biomes.DESERT)) return d <= 3 ? Blocks.SAND.defaultBlockState() : d <= 6 ? Blocks.SANDSTONE.defaultBlockState() : null;
        if (top < seaLevel + 2) return d <= 3 ? Blocks.SAND.defaultBlockState() : null;
        return d == 1 ? Blocks.GRASS_BLOCK.defaultBlockState() : d <= 4 ? Blocks.DIRT.defaultBlockState() : null;
    }
}
