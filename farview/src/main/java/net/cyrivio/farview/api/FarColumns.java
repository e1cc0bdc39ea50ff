package net.cyrivio.farview.api;

/**
 * A level of detail as flat arrays: {@link #INTS} integers per column, laid out by the indices
 * below, and the runs those columns point into.
 */
public record FarColumns(int[] columns, int[] runs) {
    /** Integers per column. */
    public static final int INTS = 16;
    /**
     * Field offsets within a column: field f of column i is columns[i * INTS + f], so 16 ints per
     * column and offsets 0 to 15.
     */
    public static final int GROUND = 0;
    public static final int CAP = 1;
    public static final int WATER = 2;
    public static final int ICE = 3;
    public static final int SURFACE = 4;
    public static final int SOIL = 5;
    public static final int ROCK = 6;
    public static final int SOIL_DEPTH = 7;
    public static final int BIOME = 8;
    public static final int CROWN_BOTTOM = 9;
    public static final int CROWN_TOP = 10;
    public static final int FOLIAGE = 11;
    public static final int TRUNK = 12;
    public static final int TRUNK_FOOT = 13;
    /**
     * These last two fields tie the column to its entries in runs; the other fields describe the
     * column itself.
     */
    public static final int RUNS_FROM = 14;
    public static final int RUNS = 15;
}
