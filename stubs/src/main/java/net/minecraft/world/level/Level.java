package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minY, height, seaLevel;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final PalettedContainerFactory palettedContainerFactory = new PalettedContainerFactory();
    private volatile float oRainLevel, rainLevel;

    /** An overworld-shaped level: 384 blocks from y -64, the sea at 63, no biomes or structures registered yet. */
    public Level() {
        this(OVERWORLD, new RegistryAccess(BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID,
                new Registry<>(Registries.BIOME), new Registry<>(Registries.STRUCTURE)), -64, 384, 63);
    }

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minY, int height, int seaLevel) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** The chunk at these chunk coordinates, held from its first use (empty until filled). */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    /** Rain strength from 0 to 1, between the last tick's and this tick's. */
    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    /** Sets this tick's rain strength; the previous becomes the last tick's. */
    public void setRainLevel(float level) {
        oRainLevel = rainLevel;
        rainLevel = level;
    }
}
