package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Biome {
    /** Below this temperature, snow falls and water freezes. */
    private static final float SNOW_BELOW = 0.15f;
    /** How much colder each block above the sea is. */
    private static final float COOLING = 0.0016f;

    private final float temperature;
    private final int grassColor, foliageColor, waterColor;

    public Biome(float temperature, int grassColor, int foliageColor, int waterColor) {
        this.temperature = temperature;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return temperature - Math.max(0, pos.getY() - seaLevel) * COOLING < SNOW_BELOW;
    }

    /** 0xRRGGBB; the same across the biome. */
    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
