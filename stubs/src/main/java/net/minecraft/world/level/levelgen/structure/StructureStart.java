package net.minecraft.world.level.levelgen.structure;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class StructureStart {
    /** A start that was looked for and not placed. */
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final Structure structure;

    public StructureStart(Structure structure) {
        this.structure = structure;
    }

    public Structure getStructure() {
        return structure;
    }

    public boolean isValid() {
        return structure != null;
    }
}
