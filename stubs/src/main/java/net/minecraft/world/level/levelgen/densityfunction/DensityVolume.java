package net.minecraft.world.level.levelgen.densityfunction;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class DensityVolume {
    // Points count x by count y by count z, from the origin, step blocks apart on each axis.
    private final int countX, countY, countZ, originX, originY, originZ, stepX, stepY, stepZ;

    /** Points one block apart. */
    public DensityVolume(int countX, int countY, int countZ, int originX, int originY, int originZ) {
        this(countX, countY, countZ, originX, originY, originZ, 1, 1, 1);
    }

    public DensityVolume(int countX, int countY, int countZ, int originX, int originY, int originZ, int stepX, int stepY, int stepZ) {
        this.countX = countX;
        this.countY = countY;
        this.countZ = countZ;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int size() {
        return countX * countY * countZ;
    }

    /** The buffer index of point (i, k, j) along x, y, z, unchecked; y runs fastest. */
    public int indexUnchecked(int i, int k, int j) {
        return (i * countZ + j) * countY + k;
    }

    public int countX() {
        return countX;
    }

    public int countY() {
        return countY;
    }

    public int countZ() {
        return countZ;
    }

    public int blockX(int i) {
        return originX + i * stepX;
    }

    public int stepY() {
        return stepY;
    }

    public int blockY(int k) {
        return originY + k * stepY;
    }

    public int blockZ(int j) {
        return originZ + j * stepZ;
    }
}
