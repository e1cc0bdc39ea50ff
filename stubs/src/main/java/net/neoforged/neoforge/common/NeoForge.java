package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public final class NeoForge {
    private NeoForge() {}

    /** The game-wide bus; the game posts its events here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
