package net.cyrivio.farview;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicIntegerArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.api.FarSource;
import net.cyrivio.farview.mixin.SpriteContentsAccessor;

/**
 * A colour for every block state, worked out on demand by averaging the texture
 * of the block's top face (or its particle texture for blocks that have none).
 */
final class FarColors {
    /* how a block picks up biome colour */
    private enum Tint {
        NONE,
        GRASS,
        FOLIAGE,
        WATER,
        STATE
    }

    /**
     * Zero means not worked out yet. A worked-out entry always has the alpha bits set, so even
     * black stays nonzero. The last two slots are kept for states given directly, not by index.
     */
    private final AtomicIntegerArray base; // 0 = not worked out, else 0xFF000000|rgb
    private final Tint[] tint;
    /** the tint a block uses away from grass/foliage/water, baked once */
    private final int[] stateTint;
    /** each block's top-face (or particle) sprite, by index */
    private final int[] sprite;
    /** the texture of a block's side (its north face, falling back to the top) */
    private final int[] sideSprite;
    /** whether a block's sides pick up the ground tint */
    private final boolean[] sideTinted;
    private final int grassDefault;
    private final int foliageDefault;
    private final int waterDefault;
    /** the surface material each block maps to, by index */
    private final byte[] material;

    /* block textures, by sprite number: their average colours and their atlas corners */
    private final AtomicIntegerArray spriteColors;
    private final Map<TextureAtlasSprite, Integer> spriteNumbers = new HashMap<>();
    private float[] rects = new float[1024];
    private volatile int sprites;

    /**
     * The caller passes the source's state count plus two. The source's indices use slots 0 to
     * states-3, water's direct slot is states-2, and any other direct state's slot is states-1.
     */
    FarColors(int states) {
        this.base = new AtomicIntegerArray(states);
        this.tint = new Tint[states];
        this.stateTint = new int[states];
        this.sprite = new int[states];
        this.sideSprite = new int[states];
        this.sideTinted = new boolean[states];
        this.material = new byte[states];

        /* the colour samplers evaluated without any world, to recognise the default tint values */
        grassDefault = BlockTintSources.grass().color(Blocks.SHORT_GRASS.defaultBlockState());
        foliageDefault = BlockTintSources.foliage().color(Blocks.OAK_LEAVES.defaultBlockState());
        waterDefault = BlockTintSources.water().color(Blocks.WATER.defaultBlockState());

        // The size is fixed. Sprites numbered 16384 or later get no stored colour, and spriteColor
        // answers mid gray for them.
        spriteColors = new AtomicIntegerArray(16384);
    }

    /** The colour for a surface block, by its state index in the source. */
    int color(FarSource source, int index, Biome biome, double x, double z) {
        // Both sides are forced opaque before multiplying, and the mask drops alpha again. A white
        // tint leaves the base unchanged, while a 0x808080 tint roughly halves each channel.
        return ARGB.multiply(0xFF000000 | baseOf(source, index), 0xFF000000 | tint(source, index, biome, x, z)) & 0xFFFFFF;
    }

    /** The biome colour multiplier a surface block takes. */
    int tint(FarSource source, int index, Biome biome, double x, double z) {
        int slot = slot(source, index);
        return slot < 0 ? 0xFFFFFF : tinted(slot, biome, x, z);
    }

    /** The block's top-face (or particle) sprite. */
    int sprite(FarSource source, int index) {
        int slot = slot(source, index);
        return slot < 0 ? 0 : sprite[slot];
    }

    /** The block's side sprite (its sides, else its top). */
    int sideSprite(FarSource source, int index) {
        int slot = slot(source, index);
        return slot < 0 ? 0 : sideSprite[slot];
    }

    /** The biome colour multiplier a horizontal face takes. */
    int sideTint(FarSource source, int index, Biome biome, double x, double z) {
        int slot = slot(source, index);
        return slot < 0 || !sideTinted[slot] ? 0xFFFFFF : tinted(slot, biome, x, z);
    }

    int color(BlockState state, Biome biome, double x, double z) {
        int slot = slot(state);
        return ARGB.multiply(0xFF000000 | base.get(slot), 0xFF000000 | tinted(slot, biome, x, z)) & 0xFFFFFF;
    }

    /** The biome colour multiplier a block takes, as RGB (white when it takes none). */
    int tint(BlockState state, Biome biome, double x, double z) {
        return tinted(slot(state), biome, x, z);
    }

    /** The block's top-face (or particle) sprite. */
    int sprite(BlockState state) {
        return sprite[slot(state)];
    }

    /** The average colour of a sprite, by its number. */
    int spriteColor(int number) {
        // Out-of-range numbers give mid gray rather than throwing.
        return number < 0 || number >= spriteColors.length() ? 0x7F7F7F : spriteColors.get(number) & 0xFFFFFF;
    }

    /** The surface material a block maps to. */
    int material(FarSource source, int index) {
        int slot = slot(source, index);
        return slot < 0 ? 0 : material[slot];
    }

    int material(BlockState state) {
        return material[slot(state)];
    }

    /** The number of sprites numbered so far. */
    int sprites() {
        return sprites;
    }

    /** The corners of the first {@code count} sprites, u0 v0 u1 v1 each. */
    synchronized float[] rects(int count) {
        // Shares the lock with workOut, the only caller of number, so the copy never sees rects
        // mid-growth.
        return Arrays.copyOf(rects, 4 * count);
    }

    private int baseOf(FarSource source, int index) {
        int slot = slot(source, index);
        return slot < 0 ? 0x7F7F7F : base.get(slot) & 0xFFFFFF;
    }

    /** The index itself, worked out on first use; -1 outside the source's states. */
    private int slot(FarSource source, int index) {
        // Indices in the two reserved slots, or past them, count as outside. Callers then fall
        // back to white tint, sprite 0, gray and material 0.
        if (index < 0 || index >= base.length() - 2) return -1;
        // Several threads may see zero at once; workOut checks again under the lock, so the work
        // is done once.
        if (base.get(index) == 0) workOut(source.state(index), index);
        return index;
    }

    /** A state given directly: water takes the second-to-last slot, anything else the last. */
    private int slot(BlockState state) {
        // The slot is filled only while empty. After that, any state of the same kind is answered
        // from it as it stands.
        int slot = base.length() - (state.is(Blocks.WATER) ? 2 : 1);
        if (base.get(slot) == 0) workOut(state, slot);
        return slot;
    }

    private int tinted(int slot, Biome biome, double x, double z) {
        int rgb = switch (tint[slot]) {
            case NONE -> 0xFFFFFF;
            case GRASS -> biome.getGrassColor(x, z);
            case FOLIAGE -> biome.getFoliageColor();
            case WATER -> biome.getWaterColor();
            case STATE -> stateTint[slot];
        };
        return rgb & 0xFFFFFF;
    }

    private synchronized void workOut(BlockState state, int index) {
        // Another thread may have finished this slot between the unlocked check and taking the
        // lock.
        if (base.get(index) != 0) return;

        var minecraft = Minecraft.getInstance();
        var model = minecraft.getModelManager().getBlockStateModelSet().get(state);

        /* the first top quad (else the first unculled one) stands for the block */
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes a model with random variants pick the same parts on every call, so
        // the colour stays stable.
        model.collectParts(RandomSource.create(42), parts);
        BakedQuad top = null;
        for (var part : parts) {
            for (var quad : part.getQuads(Direction.UP)) {
                top = quad;
                break;
            }
            if (top == null)
                for (var quad : part.getQuads(null)) {
                    top = quad;
                    break;
                }
            if (top != null) break;
        }

        // With no quad at all, the particle sprite stands in.
        TextureAtlasSprite sprite = top != null
                ? top.materialInfo().sprite()
                : minecraft.getModelManager().getBlockStateModelSet().getParticleMaterial(state).sprite();
        int color = average(sprite, state);

        /* its tint, recognised as grass, foliage, water or whatever the state bakes in */
        Tint tint = Tint.NONE;
        int tintIndex = top != null ? top.materialInfo().tintIndex() : -1;
        // Water always looks up tint source 0, even when its chosen quad carries no tint index or
        // there is no quad.
        if (state.is(Blocks.WATER)) tintIndex = 0;
        if (tintIndex >= 0) {
            BlockColors colors = minecraft.getBlockColors();
            BlockTintSource tintSource = colors.getTintSource(state, tintIndex);
            if (tintSource != null) {
                // Evaluated without a world, a biome sampler gives its default. Matching the
                // constructor's defaults identifies it. Grass is checked before foliage, and water
                // is always WATER.
                int baked = tintSource.color(state);
                tint = baked == grassDefault
                        ? Tint.GRASS
                        : baked == foliageDefault
                        ? Tint.FOLIAGE
                        : baked == waterDefault || state.is(Blocks.WATER) ? Tint.WATER : Tint.STATE;
                // Stored whatever the kind, but read only for STATE.
                stateTint[index] = baked;
            }
        }
        this.tint[index] = tint;
        // material() reads this back sign-extended, so only values from -128 to 127 come back
        // unchanged.
        material[index] = (byte)DhMesh.material(state);
        this.sprite[index] = number(sprite);

        /* the first north quad stands for the block's sides */
        BakedQuad side = null;
        for (var part : parts) {
            for (var quad : part.getQuads(Direction.NORTH)) {
                side = quad;
                break;
            }
            if (side != null) break;
        }
        // Without a north quad, the sides reuse the top sprite.
        sideSprite[index] = side != null ? number(side.materialInfo().sprite()) : this.sprite[index];
        // Without a north quad, the sides are tinted exactly when the top is.
        sideTinted[index] = side != null ? side.materialInfo().tintIndex() >= 0 : tint != Tint.NONE;

        // Written last: this volatile write publishes the tint, sprite and material set above to
        // threads that see base nonzero without the lock.
        base.set(index, 0xFF000000 | color);
    }

    /**
     * Runs only under workOut's lock. Numbers go from 0 in first-seen order, and each sprite keeps
     * its number.
     */
    private int number(TextureAtlasSprite sprite) {
        Integer known = spriteNumbers.get(sprite);
        if (known != null) return known;

        int number = sprites;
        // Doubles when full; the first 1024 floats hold 256 sprites.
        if (4 * (number + 1) > rects.length) rects = Arrays.copyOf(rects, rects.length * 2);
        rects[4 * number] = sprite.getU0();
        rects[4 * number + 1] = sprite.getV0();
        rects[4 * number + 2] = sprite.getU1();
        rects[4 * number + 3] = sprite.getV1();
        if (number < spriteColors.length()) spriteColors.set(number, 0xFF000000 | average(sprite, null));
        spriteNumbers.put(sprite, number);
        // Published last, so a reader of sprites() finds that sprite's corners and colour already
        // written.
        sprites = number + 1;
        return number;
    }

    /** The sprite's average opaque colour, else the state's map colour, else bare gray. */
    private static int average(TextureAtlasSprite sprite, BlockState state) {
        try {
            NativeImage image = ((SpriteContentsAccessor)sprite.contents()).sprezfarview$originalImage();
            if (image == null || image.isClosed()) throw new IllegalStateException();

            long red = 0;
            long green = 0;
            long blue = 0;
            long n = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixel(x, y);
                    // Only pixels with alpha above 32 count. For example, (255,0,0) and (0,0,255)
                    // average to (127,0,127).
                    if (ARGB.alpha(pixel) > 32) {
                        red += ARGB.red(pixel);
                        green += ARGB.green(pixel);
                        blue += ARGB.blue(pixel);
                        n++;
                    }
                }
            }
            // An all-transparent sprite leaves n at zero and falls through to the map colour.
            if (n > 0) return ARGB.color(255, (int)(red / n), (int)(green / n), (int)(blue / n)) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            /* a sprite without readable pixels */
        }

        try {
            // Sprite colours are averaged with no state and drop straight to gray. A map colour
            // that throws also gives gray.
            return state == null ? 0x7F7F7F : state.getMapColor(null, null).col;
        } catch (RuntimeException ignored) {
            return 0x7F7F7F;
        }
    }
}
