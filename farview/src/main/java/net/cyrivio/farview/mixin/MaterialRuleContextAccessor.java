package net.cyrivio.farview.mixin;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Opens the constructor and the position updates of {@link MaterialRuleContext}.
 */
@Mixin(MaterialRuleContext.class)
public interface MaterialRuleContextAccessor {
    /**
     * Invoker for the constructor. The parameter types and order must match the target exactly, or
     * the invoker does not apply.
     */
    @Invoker("<init>")
    static MaterialRuleContext create(MaterialSystem materials, RandomState random,
                                      DensityVolume volume,
                                      DensitySamplerSet samplers,
                                      Function<BlockPos, Holder<Biome>> biomes,
                                      WorldGenerationContext context, Set<Holder<Biome>> possibleBiomes) {
        // Mixin replaces this body, so reaching it means the invoker was never applied.
        throw new AssertionError();
    }

    @Invoker("updateXZ")
    void sprezfarview$updateXZ(int x, int z, int slopeX, int slopeZ);

    /**
     * The block's depth under the ground (1 for the top block), its height over the world's bottom,
     * the water's top (Integer.MIN_VALUE for none) and its y.
     */
    @Invoker("updateY")
    void sprezfarview$updateY(int depth, int aboveBottom, int waterHeight, int y);
}
