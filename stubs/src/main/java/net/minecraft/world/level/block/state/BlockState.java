package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag);
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    public FluidState getFluidState() {
        return block.properties().fluid().defaultFluidState();
    }

    /** The same box wherever the block stands. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().shape();
    }

    public int getLightEmission() {
        return block.properties().lightLevel();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties().mapColor();
    }

    /** The block's name, as a parser reads it back. */
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
    }
}
