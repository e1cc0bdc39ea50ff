package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public final class MinecraftForge {
    private MinecraftForge() {}

    /** The game bus: ticks, server, player, chunk and client events. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
