package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = new BlockColors();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Wired in by the game as it starts. */
    public GameRenderer gameRenderer;
    private ModelManager modelManager;
    /** The world being played and its player; null on the menus. */
    public ClientLevel level;
    public LocalPlayer player;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;

    private volatile boolean running = true;
    private int fps, frames;
    private long fpsSince = System.nanoTime();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The stand-in game's own work each tick and each frame. */
    public Runnable tickHook, frameHook;
    private long nextTick = System.nanoTime();

    /** One pass of the game loop: the queued tasks, a tick, then a frame; paced to 20 a second. */
    public void runTick(boolean renderLevel) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tick();
        if (renderLevel && frameHook != null) frameHook.run();
        frames++;
        long now = System.nanoTime();
        if (now - fpsSince >= 1_000_000_000L) {
            fps = frames;
            frames = 0;
            fpsSince = now;
        }
        nextTick += 50_000_000L;
        long wait = nextTick - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait); else nextTick = System.nanoTime();
    }

    /** One game tick on the client. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (tickHook != null) tickHook.run();
    }

    /** Runs the task on the game thread at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Asks the game loop to end. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Frames drawn in the last whole second. */
    public int getFps() {
        return fps;
    }

    public DeltaTracker.Timer getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void setModelManager(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** The connection to the server (the integrated one too); null on the menus. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The server of a singleplayer world; null on the menus and on a remote server. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }
}
