/*
 * Map colours as an id and an 0xRRGGBB value; these ids are the stub's own, unlike the game, where
 * ICE is 5 and PLANT is 7.
 */
package net.minecraft.world.level.material;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7DB043);
    public static final MapColor SAND = new MapColor(2, 0xF2E6A6);
    public static final MapColor ICE = new MapColor(3, 0xA0A0FF);
    public static final MapColor PLANT = new MapColor(4, 0x007C00);
    public static final MapColor SNOW = new MapColor(5, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(6, 0xA4A8B8);
    public static final MapColor DIRT = new MapColor(7, 0x976D4D);
    public static final MapColor STONE = new MapColor(8, 0x707070);
    public static final MapColor WATER = new MapColor(9, 0x4040FF);
    public static final MapColor WOOD = new MapColor(10, 0x8F7748);
    public static final MapColor LAVA = new MapColor(11, 0xFF4500);
    public static final MapColor ORANGE = new MapColor(12, 0xD87F33);
    public static final MapColor RED = new MapColor(13, 0x993333);
    public static final MapColor PURPLE = new MapColor(14, 0x7F3FB2);
    public static final MapColor BLACK = new MapColor(15, 0x191919);
    public static final MapColor DEEPSLATE = new MapColor(16, 0x646464);

    public final int id;
    /** The colour as 0xRRGGBB. */
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
