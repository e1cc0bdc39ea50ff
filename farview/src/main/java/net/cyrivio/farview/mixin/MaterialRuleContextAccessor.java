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
                                      DensityVolume mainThreadInterpolator,
                                      DensitySamplerSet dummySamplerAccess,
                                      Function<BlockPos, Holder<Biome>> biomes,
                                      WorldGenerationContext context, Set<Holder<Biome>> possibleBiomes) {
        // Mixin replaces this body, so reaching it means the invoker was never applied.
        throw new AssertionError();
    }

    @Invoker("updateXZ")
    void sprezfarview$updateXZ(int x, int z, int cellX, int cellZ);

    /**
     * The argument order is cellSize, cellZ, x, z, which differs from updateXZ; callers must
     * follow it.
     */
    @Invoker("updateY")
    void sprezfarview$updateY(int cellSize, int cellZ, int x, int z);
}
