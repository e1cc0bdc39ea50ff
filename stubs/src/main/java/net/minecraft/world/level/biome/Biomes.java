/*
 * Keys for eleven overworld biomes, plus a bootstrap that registers them with fixed temperatures
 * and colours; the game itself loads biomes and their tags from data instead.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Biomes {
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> TAIGA = key("taiga");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> JUNGLE = key("jungle");
    public static final ResourceKey<Biome> SAVANNA = key("savanna");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> STONY_PEAKS = key("stony_peaks");
    public static final ResourceKey<Biome> JAGGED_PEAKS = key("jagged_peaks");

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    /** Registers the stand-in overworld's biomes, with their tags, into a biome registry that lacks them. */
    public static void bootstrap(Registry<Biome> r) {
        if (r.getValue(PLAINS) != null) return;
        // Temperature, then grass, foliage and water colour (placeholder shades).
        add(r, OCEAN, 0.5f, 0x8AB86E, 0x6EA44C, 0x3D74E0);
        add(r, FROZEN_OCEAN, 0.0f, 0x7FB296, 0x5E9F7A, 0x3A3BC4);
        add(r, PLAINS, 0.8f, 0x8FBB58, 0x74A82E, 0x3D74E0);
        add(r, FOREST, 0.7f, 0x78BE58, 0x58AC30, 0x3D74E0);
        add(r, TAIGA, 0.25f, 0x85B582, 0x66A262, 0x3D74E0);
        add(r, SNOWY_PLAINS, 0.0f, 0x7FB296, 0x5E9F7A, 0x3D74E0);
        add(r, JUNGLE, 0.95f, 0x58C63C, 0x30B80C, 0x3D74E0);
        add(r, SAVANNA, 2.0f, 0xBDB454, 0xACA22A, 0x3D74E0);
        add(r, DESERT, 2.0f, 0xBDB454, 0xACA22A, 0x3D74E0);
        add(r, STONY_PEAKS, 1.0f, 0x98BC4A, 0x80AA1E, 0x3D74E0);
        add(r, JAGGED_PEAKS, -0.7f, 0x7FB296, 0x5E9F7A, 0x3D74E0);
        // Each of these tags holds one biome here, unlike the game's, which also hold that biome's
        // variants.
        r.tag(BiomeTags.IS_FOREST, r.getValue(FOREST));
        r.tag(BiomeTags.IS_TAIGA, r.getValue(TAIGA));
        r.tag(BiomeTags.IS_JUNGLE, r.getValue(JUNGLE));
        r.tag(BiomeTags.IS_SAVANNA, r.getValue(SAVANNA));
    }

    private static void add(Registry<Biome> r, ResourceKey<Biome> key, float temperature, int grass, int foliage, int water) {
        r.register(key.identifier(), new Biome(temperature, grass, foliage, water));
    }
}
