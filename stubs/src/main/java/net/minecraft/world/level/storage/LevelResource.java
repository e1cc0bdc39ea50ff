package net.minecraft.world.level.storage;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class LevelResource {
    /** The world's folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** The path under the world folder. */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
