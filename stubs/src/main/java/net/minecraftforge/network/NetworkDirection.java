package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    /** The side that receives packets going this way. */
    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
