package net.cyrivio.farview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Small event bus for the Far View hooks: client ticks, join and leave, screen
 * changes, server lifecycle and ticks, chunk unloads and players leaving. Loader
 * glue fires the matching list, and listeners attach by adding to it.
 */
public final class FarEvents {
    private FarEvents() {}

    /** Client ticks. */
    public static final List<Consumer<Minecraft>> CLIENT_TICK = new CopyOnWriteArrayList<>();

    /** Joined a server world. */
    public static final List<Consumer<Minecraft>> CLIENT_JOIN = new CopyOnWriteArrayList<>();

    /** Left a server world. */
    public static final List<Consumer<Minecraft>> CLIENT_LEAVE = new CopyOnWriteArrayList<>();

    /** A client screen was opened. */
    public static final List<Consumer<Screen>> SCREEN_OPENED = new CopyOnWriteArrayList<>();

    /** Server started. */
    public static final List<Consumer<MinecraftServer>> SERVER_STARTED = new CopyOnWriteArrayList<>();

    /** Server stopping. */
    public static final List<Consumer<MinecraftServer>> SERVER_STOPPING = new CopyOnWriteArrayList<>();

    /** Server ticks. */
    public static final List<Consumer<MinecraftServer>> SERVER_TICK = new CopyOnWriteArrayList<>();

    /** A chunk unloaded from a server level; fired with the level and the chunk. */
    public static final List<BiConsumer<ServerLevel, LevelChunk>> CHUNK_UNLOAD = new CopyOnWriteArrayList<>();

    /** A player left the server; fired with the leaving player. */
    public static final List<Consumer<ServerPlayer>> PLAYER_LEAVE = new CopyOnWriteArrayList<>();

    /** Runs every listener on {@code what}. */
    public static <T> void fire(List<Consumer<T>> listeners, T what) {
        // The list is a CopyOnWriteArrayList, so this pass walks a snapshot. Listeners added or
        // removed while it runs take effect from the next fire. A listener that throws stops the
        // ones after it.
        for (Consumer<T> l : listeners) l.accept(what);
    }

    /** Runs every chunk unload listener. */
    public static void chunkUnload(ServerLevel level, LevelChunk chunk) {
        // This is the two-argument form of fire. It walks a snapshot in the same way, and an
        // exception stops the remaining listeners.
        for (BiConsumer<ServerLevel, LevelChunk> l : CHUNK_UNLOAD) l.accept(level, chunk);
    }
}
