package net.minecraft.world.level.levelgen.material;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class MaterialSystem {
    private final BlockState defaultBlock;
    private final DensityFunction preliminarySurface;

    public MaterialSystem(BlockState defaultBlock, DensityFunction preliminarySurface) {
        this.defaultBlock = defaultBlock;
        this.preliminarySurface = preliminarySurface;
    }

    public BlockState defaultBlock() {
        return defaultBlock;
    }

    /** A rough ground height at each column, before caves and overhangs. */
    public DensityFunction preliminarySurfaceFunction() {
        return preliminarySurface;
    }

    /** The rule made ready for the generator's own material pass; one thread's. */
    public Surface surface(RandomState random, MaterialRule rule, DensitySamplerSet samplers, Function<BlockPos, Holder<Biome>> biomes,
                           WorldGenerationContext context, Set<Holder<Biome>> possibleBiomes) {
        return new Surface(new MaterialRuleContext(this, random, null, samplers, biomes, context, possibleBiomes), rule);
    }

    /** Asks the rule, column by column, for the blocks under the ground. */
    public final class Surface {
        private final MaterialRuleContext context;
        private final RuleEvaluator evaluator;

        private Surface(MaterialRuleContext context, MaterialRule rule) {
            this.context = context;
            this.evaluator = rule.compile(context);
        }

        /** Moves to a column, with the ground's rise over two blocks on each axis. */
        public void column(int x, int z, int slopeX, int slopeZ) {
            context.updateXZ(x, z, slopeX, slopeZ);
        }

        /** The block at y, depth under the ground (1 the top block), with the water's top (Integer.MIN_VALUE for none); the default block where no rule applies. */
        public BlockState block(int depth, int y, int minY, int waterHeight) {
            context.updateY(depth, y - minY + 1, waterHeight, y);
            BlockState s = evaluator.tryApply(context.pos().getX(), y, context.pos().getZ());
            return s == null ? defaultBlock : s;
        }
    }
}
