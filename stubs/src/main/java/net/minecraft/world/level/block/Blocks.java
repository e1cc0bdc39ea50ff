/*
 * Registers a small set of blocks, each with a single state, a map colour and sometimes a shape or
 * light level, then fills some block tags; the game has far more blocks, and its ids follow a
 * different order.
 */
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Blocks {
    // Registered in this order, which gives the ids; air is 0.
    public static final Block AIR = register("air", p(MapColor.NONE).air());
    public static final Block STONE = register("stone", p(MapColor.STONE));
    public static final Block DEEPSLATE = register("deepslate", p(MapColor.DEEPSLATE));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", p(MapColor.DEEPSLATE));
    public static final Block TUFF = register("tuff", p(MapColor.STONE));
    public static final Block CALCITE = register("calcite", p(MapColor.SNOW));
    public static final Block BEDROCK = register("bedrock", p(MapColor.STONE));
    public static final Block GRASS_BLOCK = register("grass_block", p(MapColor.GRASS));
    public static final Block DIRT = register("dirt", p(MapColor.DIRT));
    public static final Block COARSE_DIRT = register("coarse_dirt", p(MapColor.DIRT));
    public static final Block PODZOL = register("podzol", p(MapColor.DIRT));
    public static final Block ROOTED_DIRT = register("rooted_dirt", p(MapColor.DIRT));
    public static final Block MYCELIUM = register("mycelium", p(MapColor.PURPLE));
    public static final Block MUD = register("mud", p(MapColor.BLACK));
    public static final Block MOSS_BLOCK = register("moss_block", p(MapColor.PLANT));
    public static final Block MOSS_CARPET = register("moss_carpet", p(MapColor.PLANT).shape(VoxelShape.box(0, 0, 0, 16, 1, 16)));
    public static final Block CLAY = register("clay", p(MapColor.CLAY));
    public static final Block GRAVEL = register("gravel", p(MapColor.STONE));
    public static final Block SAND = register("sand", p(MapColor.SAND));
    public static final Block RED_SAND = register("red_sand", p(MapColor.ORANGE));
    public static final Block SANDSTONE = register("sandstone", p(MapColor.SAND));
    public static final Block RED_SANDSTONE = register("red_sandstone", p(MapColor.ORANGE));
    public static final Block SNOW = register("snow", p(MapColor.SNOW).shape(VoxelShape.box(0, 0, 0, 16, 2, 16)));
    public static final Block SNOW_BLOCK = register("snow_block", p(MapColor.SNOW));
    public static final Block POWDER_SNOW = register("powder_snow", p(MapColor.SNOW).noCollision());
    public static final Block ICE = register("ice", p(MapColor.ICE));
    public static final Block BLUE_ICE = register("blue_ice", p(MapColor.ICE));
    /**
     * Water and lava are plain blocks here with no level property, unlike the game's liquid
     * blocks.
     */
    public static final Block WATER = register("water", p(MapColor.WATER).liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", p(MapColor.LAVA).liquid(Fluids.LAVA).lightLevel(15));
    public static final Block MAGMA_BLOCK = register("magma_block", p(MapColor.RED).lightLevel(3));
    public static final Block OBSIDIAN = register("obsidian", p(MapColor.BLACK));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", p(MapColor.BLACK));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", p(MapColor.DIRT));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", p(MapColor.DIRT).shape(VoxelShape.box(5, 0, 5, 11, 16, 11)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", p(MapColor.PURPLE));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", p(MapColor.PURPLE));
    public static final Block SCULK = register("sculk", p(MapColor.BLACK));
    public static final Block COAL_ORE = register("coal_ore", p(MapColor.STONE));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", p(MapColor.DEEPSLATE));
    public static final Block REDSTONE_ORE = register("redstone_ore", p(MapColor.STONE));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", p(MapColor.DEEPSLATE));
    public static final Block LAPIS_ORE = register("lapis_ore", p(MapColor.STONE));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", p(MapColor.DEEPSLATE));
    public static final Block DIAMOND_ORE = register("diamond_ore", p(MapColor.STONE));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", p(MapColor.DEEPSLATE));
    public static final Block EMERALD_ORE = register("emerald_ore", p(MapColor.STONE));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", p(MapColor.DEEPSLATE));
    public static final Block SHORT_GRASS = register("short_grass", p(MapColor.PLANT).noCollision());
    public static final Block TALL_GRASS = register("tall_grass", p(MapColor.PLANT).noCollision());
    public static final Block FERN = register("fern", p(MapColor.PLANT).noCollision());
    public static final Block LILY_PAD = register("lily_pad", p(MapColor.PLANT).shape(VoxelShape.box(1, 0, 1, 15, 1.5, 15)));
    public static final Block SUGAR_CANE = register("sugar_cane", p(MapColor.PLANT).noCollision());
    public static final Block BAMBOO = register("bamboo", p(MapColor.PLANT).shape(VoxelShape.box(6.5, 0, 6.5, 9.5, 16, 9.5)));
    public static final Block CACTUS = register("cactus", p(MapColor.PLANT).shape(VoxelShape.box(1, 0, 1, 15, 15, 15)));
    public static final Block PUMPKIN = register("pumpkin", p(MapColor.ORANGE));
    public static final Block MELON = register("melon", p(MapColor.PLANT));
    public static final Block BEE_NEST = register("bee_nest", p(MapColor.WOOD));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", p(MapColor.CLAY));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", p(MapColor.RED));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", p(MapColor.DIRT));
    /**
     * Logs are plain one-state blocks here, unlike the game's, which are rotated pillar blocks
     * with an axis property.
     */
    public static final Block OAK_LOG = log("oak_log");
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block BIRCH_LOG = log("birch_log");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block SPRUCE_LOG = log("spruce_log");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block JUNGLE_LOG = log("jungle_log");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block ACACIA_LOG = log("acacia_log");
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves");
    public static final Block DARK_OAK_LOG = log("dark_oak_log");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final Block MANGROVE_LOG = log("mangrove_log");
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final Block CHERRY_LOG = log("cherry_log");
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves");
    public static final Block PALE_OAK_LOG = log("pale_oak_log");
    public static final Block PALE_OAK_LEAVES = leaves("pale_oak_leaves");

    static {
        Registry<Block> r = BuiltInRegistries.BLOCK;
        // These tags hold only blocks this stub registers; the game's tags have more members, such
        // as other stones and woods.
        r.tag(BlockTags.LOGS, OAK_LOG, BIRCH_LOG, SPRUCE_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, PALE_OAK_LOG);
        r.tag(BlockTags.LEAVES, OAK_LEAVES, BIRCH_LEAVES, SPRUCE_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
                MANGROVE_LEAVES, CHERRY_LEAVES, PALE_OAK_LEAVES);
        r.tag(BlockTags.ICE, ICE, BLUE_ICE);
        r.tag(BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        r.tag(BlockTags.SAND, SAND, RED_SAND);
        r.tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, ROOTED_DIRT, MYCELIUM, MUD, MOSS_BLOCK);
        r.tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE, TUFF);
        r.tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, DEEPSLATE, COBBLED_DEEPSLATE, TUFF, CALCITE, SANDSTONE, RED_SANDSTONE,
                ICE, BLUE_ICE, MAGMA_BLOCK, OBSIDIAN, SMOOTH_BASALT, DRIPSTONE_BLOCK, POINTED_DRIPSTONE, AMETHYST_BLOCK,
                BUDDING_AMETHYST, COAL_ORE, DEEPSLATE_COAL_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE,
                DEEPSLATE_LAPIS_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE);
    }

    private Blocks() {}

    /** Does nothing; calling it makes sure the blocks above are registered. */
    public static void bootstrap() {}

    private static Block.Properties p(MapColor color) {
        return Block.Properties.of().mapColor(color);
    }

    private static Block log(String name) {
        return register(name, p(MapColor.WOOD));
    }

    private static Block leaves(String name) {
        return register(name, LeavesBlock::new, p(MapColor.PLANT));
    }

    private static Block register(String name, Block.Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Block.Properties, Block> factory, Block.Properties properties) {
        Block b = factory.apply(properties);
        BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), b);
        // Only the default state gets an id, so each block has exactly one, unlike the game, where
        // every combination of property values has its own id.
        Block.BLOCK_STATE_REGISTRY.add(b.defaultBlockState());
        return b;
    }
}
