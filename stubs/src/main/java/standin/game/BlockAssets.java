// Part of the stand-in game: the client's block resources, made when it starts.
package standin.game;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Placeholder art for every block: a 16x16 image per sprite (the map colour with some grain; grey
 * where a tint colours it; holes in leaves; a plant's stalks on clear ground), stitched into the
 * block atlas; a model per block (a cube, a plant's four upright quads, nothing for fluids and air) and
 * the tint sources for grass, foliage, water and the fixed-colour leaves.
 */
public final class BlockAssets {
    private static final int SIZE = 16;

    private BlockAssets() {}

    /** One model: one part, its quads by the face that culls them (null: never culled). */
    private record Model(Map<Direction, List<BakedQuad>> quads, BakedQuad.MaterialInfo particle) implements BlockStateModel, BlockStateModelPart {
        @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
            if (!quads.isEmpty()) parts.add(this);
        }
        @Override public BakedQuad.MaterialInfo particleMaterial() { return particle; }
        @Override public List<BakedQuad> getQuads(Direction side) { return quads.getOrDefault(side, List.of()); }
    }

    public static void load(Minecraft mc) {
        Blocks.bootstrap();
        BlockTintSource birch = state -> 0x7FA35A, spruce = state -> 0x5E8F5E, lily = state -> 0x2A7A30;
        Map<Block, BlockTintSource> tints = new HashMap<>();
        for (Block b : List.of(Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN, Blocks.SUGAR_CANE))
            tints.put(b, BlockTintSources.grass());
        for (Block b : List.of(Blocks.OAK_LEAVES, Blocks.JUNGLE_LEAVES, Blocks.ACACIA_LEAVES, Blocks.DARK_OAK_LEAVES, Blocks.MANGROVE_LEAVES))
            tints.put(b, BlockTintSources.foliage());
        tints.put(Blocks.WATER, BlockTintSources.water());
        tints.put(Blocks.BIRCH_LEAVES, birch);
        tints.put(Blocks.SPRUCE_LEAVES, spruce);
        tints.put(Blocks.LILY_PAD, lily);
        tints.forEach((b, t) -> mc.getBlockColors().register(List.of(t), b));

        // The images first, named as the faces use them; then the atlas places them in a square grid.
        Map<String, NativeImage> images = new LinkedHashMap<>();
        images.put("missing", image(0xF800F8, SOLID, 0));
        for (Block b : BuiltInRegistries.BLOCK) {
            String name = BuiltInRegistries.BLOCK.getKey(b).getPath();
            BlockState s = b.defaultBlockState();
            if (s.isAir()) continue;
            int color = s.getMapColor(null, null).col, grey = tints.containsKey(b) ? 0xA0A0A0 : color;
            if (b == Blocks.GRASS_BLOCK) {
                images.put(name + "_top", image(grey, SOLID, 1));
                images.put(name + "_side", image(Blocks.DIRT.defaultBlockState().getMapColor(null, null).col, SOLID, 2));
            } else if (s.is(BlockTags.LOGS)) {
                images.put(name + "_top", image(brighter(color), SOLID, 3));
                images.put(name, image(color, SOLID, 4));
            } else {
                images.put(name, image(grey, s.is(BlockTags.LEAVES) ? LEAVES : plant(s) ? PLANT : SOLID, name.length()));
            }
        }
        int cols = (int) Math.ceil(Math.sqrt(images.size())), side = cols * SIZE;
        Map<String, TextureAtlasSprite> sprites = new HashMap<>();
        int k = 0;
        for (var e : images.entrySet()) {
            float u = (k % cols) * SIZE / (float) side, v = (k / cols) * SIZE / (float) side, d = SIZE / (float) side;
            sprites.put(e.getKey(), new TextureAtlasSprite(new SpriteContents(e.getValue()), u, v, u + d, v + d));
            k++;
        }
        mc.getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, side, side));

        BakedQuad.MaterialInfo missing = new BakedQuad.MaterialInfo(sprites.get("missing"), -1);
        Map<BlockState, BlockStateModel> models = new HashMap<>();
        for (Block b : BuiltInRegistries.BLOCK) {
            String name = BuiltInRegistries.BLOCK.getKey(b).getPath();
            BlockState s = b.defaultBlockState();
            int tint = tints.containsKey(b) ? 0 : -1;
            Map<Direction, List<BakedQuad>> quads = new HashMap<>();
            TextureAtlasSprite top = sprites.getOrDefault(name + "_top", sprites.get(name));
            TextureAtlasSprite sides = sprites.getOrDefault(name + "_side", sprites.get(name));
            if (s.isAir() || !s.getFluidState().isEmpty()) {
                models.put(s, new Model(quads, top == null ? missing : new BakedQuad.MaterialInfo(top, tint)));
                continue;
            }
            // Cubes' faces are culled by their neighbours; other shapes' never; plants are four upright quads.
            boolean plant = plant(s), cube = !plant && (s.getCollisionShape(null, null).isEmpty()
                    || Block.isShapeFullBlock(s.getCollisionShape(null, null)));
            for (Direction dir : Direction.values()) {
                // Only a grass block's top takes the tint; its sides and bottom are plain soil.
                boolean grass = b == Blocks.GRASS_BLOCK;
                TextureAtlasSprite sprite = dir == Direction.UP ? top : dir == Direction.DOWN && grass ? sprites.get("dirt") : sides;
                if (plant && dir.getAxis() == Direction.Axis.Y) continue;
                quads.computeIfAbsent(cube ? dir : null, d -> new ArrayList<>())
                        .add(new BakedQuad(dir, new BakedQuad.MaterialInfo(sprite, grass && dir != Direction.UP ? -1 : tint)));
            }
            models.put(s, new Model(quads, new BakedQuad.MaterialInfo(sides, tint)));
        }
        mc.setModelManager(new ModelManager(new BlockStateModelSet(models, new Model(Map.of(), missing))));
    }

    private static final int SOLID = 0, LEAVES = 1, PLANT = 2;

    /** Grass, ferns and cane: no collision, the plants' map colour. */
    private static boolean plant(BlockState s) {
        return s.getCollisionShape(null, null).isEmpty() && s.getMapColor(null, null) == MapColor.PLANT;
    }

    /** 16x16 ARGB: the colour with a fixed grain; leaves clear in one pixel of four, plants but for stalks. */
    private static NativeImage image(int rgb, int kind, int seed) {
        NativeImage im = new NativeImage(SIZE, SIZE);
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            int h = (x * 73856093 ^ y * 19349663 ^ seed * 83492791) & 0x7FFFFFFF;
            float f = 0.85f + (h % 31) / 100f;
            boolean clear = kind == LEAVES ? h % 4 == 0 : kind == PLANT && x % 4 != 1;
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) c |= Math.min(255, Math.round((rgb >> shift & 0xFF) * f)) << shift;
            im.setPixel(x, y, clear ? c : 0xFF000000 | c);
        }
        return im;
    }

    private static int brighter(int rgb) {
        int c = 0;
        for (int shift = 0; shift <= 16; shift += 8) c |= Math.min(255, (rgb >> shift & 0xFF) * 5 / 4) << shift;
        return c;
    }
}
