package net.minecraft.world.level;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface LevelHeightAccessor {
    int getMinY();

    /** How many blocks high the world is, from getMinY() up. */
    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getSectionsCount() {
        return (getMaxY() >> 4) - getMinSectionY() + 1;
    }
}
