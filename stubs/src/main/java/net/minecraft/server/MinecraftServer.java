package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The player hosting a singleplayer world; null on a dedicated server. */
    private NameAndId singleplayerOwner;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public void setSingleplayerOwner(NameAndId owner) {
        this.singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.name().equals(player.name());
    }

    /** Queues a task for the server thread; runAllTasks runs the queue. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs what was queued, in order; called from the server loop each tick. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
