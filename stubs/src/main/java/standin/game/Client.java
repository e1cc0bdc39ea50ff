// Part of the stand-in game: the client a player runs, with its window, loop and console.
package standin.game;

import static org.lwjgl.glfw.GLFW.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;

import standin.launch.Start;

/**
 * The stand-in game's client: opens a GLFW window with an OpenGL context, loads the mods with the
 * chosen loader, then runs 20 ticks a second with a frame after each, and the typed commands of
 * {@link Console} on the game thread. {@code join WORLD} starts an integrated server and plays on it.
 */
public final class Client {
    public final Minecraft mc;
    public final Console console = new Console();
    public final long window;
    private GameServer integrated;
    private GameServer.Seat seat;
    private String worldName;
    /** The connection to the server, integrated or dedicated; null on the menus. */
    private ServerLink link;
    private final LevelRenderer levelRenderer;
    private volatile boolean running = true;

    public static Client instance;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(Start.option(args, "--gameDir", "run")).toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        String mods = Start.option(args, "--mods", "");
        List<String> installed = mods.isEmpty() ? List.of() : Arrays.asList(mods.toLowerCase(Locale.ROOT).split(","));
        Client client = new Client(gameDir, Start.option(args, "--loader", "fabric"), installed);
        StartScreens.open(client, args);
        client.run();
    }

    Client(Path gameDir, String loader, List<String> installed) throws Exception {
        instance = this;
        if (!glfwInit()) throw new IllegalStateException("GLFW: no display (run under Xvfb)");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 5);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        window = glfwCreateWindow(854, 480, "Stand-in game", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW: no OpenGL 4.5 core context");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        System.out.println("game: window 854x480, OpenGL " + GL11C.glGetString(GL11C.GL_VERSION) + " on " + GL11C.glGetString(GL11C.GL_RENDERER));

        mc = new Minecraft(gameDir.toFile());
        mc.gameRenderer = new GameRenderer(new Camera(), new RenderTarget("Main", 854, 480, true));
        mc.gameRenderer.mainCamera().setAttributeProbe(new EnvironmentAttributeProbe());
        levelRenderer = new LevelRenderer(mc);
        BlockAssets.load(mc);
        ModLoader.start(loader, gameDir, installed, true);
        Lang.load(Thread.currentThread().getContextClassLoader());
        mc.gui.setScreen(new TitleScreen());
        commands();
    }

    private void commands() {
        console.add("join", a -> join(a.length > 0 ? a[0] : "world"));
        console.add("leave", a -> leave());
        console.add("connect", a -> connect(a[0]));
        console.add("quit", a -> {
            running = false;
            return "quitting";
        });
        console.add("tp", a -> {
            LocalPlayer p = player();
            p.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            return "at " + where(p);
        });
        console.add("look", a -> {
            LocalPlayer p = player();
            p.setYRot(Float.parseFloat(a[0]));
            p.setXRot(Float.parseFloat(a[1]));
            return "looking yaw " + p.getYRot() + " pitch " + p.getXRot();
        });
        console.add("distance", a -> {
            mc.options.renderDistance().set(Integer.parseInt(a[0]));
            return "render distance " + mc.options.renderDistance().get() + " chunks";
        });
        console.add("status", a -> status());
        ServerCommands.add(console, () -> integrated);
        ScreenCommands.register(this);
        Shaders.register(this);
        SodiumPage.register(console);
        SodiumChunks.start(mc);
    }

    private LocalPlayer player() {
        if (mc.player == null) throw new IllegalStateException("not in a world");
        return mc.player;
    }

    private static String where(LocalPlayer p) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", p.getX(), p.getY(), p.getZ());
    }

    String status() {
        StringBuilder s = new StringBuilder();
        if (mc.player == null) {
            s.append("on the ").append(mc.gui.screen() == null ? "menus" : mc.gui.screen().getTitle().getString()).append(" screen");
        } else {
            s.append("world ").append(worldName).append(", at ").append(where(mc.player))
                    .append(", yaw ").append(mc.player.getYRot()).append(" pitch ").append(mc.player.getXRot())
                    .append(mc.player.getAbilities().flying ? ", flying" : "").append(mc.gui.hud.isHidden() ? ", HUD hidden" : "")
                    .append("\nchunks: client holds ").append(mc.level.getChunkSource().size())
                    .append(integrated != null ? ", server holds " + integrated.chunks.size() : "");
            if (link != null) s.append("\nnet ").append(link.wire.stats());
        }
        s.append("\nrender distance ").append(mc.options.renderDistance().get())
                .append(" chunks, chunk fade ").append(mc.options.chunkSectionFadeInTime().get())
                .append(", ").append(mc.getFps()).append(" fps");
        s.append(SodiumChunks.status());
        if (mc.player != null) s.append('\n').append(RenderStatus.describe(levelRenderer)).append(Shaders.status());
        return s.toString();
    }

    /** Starts (or loads) a singleplayer world and joins it. */
    String join(String name) throws Exception {
        if (mc.level != null) leave();
        Path dir = mc.gameDirectory.toPath().resolve("saves").resolve(name);
        Files.createDirectories(dir);
        integrated = new GameServer(IntegratedServer::new, dir, name.hashCode());
        worldName = name;
        integrated.start(name);
        // The player here is always named Player, on both the integrated and the dedicated path,
        // whereas Minecraft uses the signed-in profile's name.
        seat = integrated.join("Player", mc.options.renderDistance().get());
        integrated.server.setSingleplayerOwner(seat.player.nameAndId());
        mc.setSingleplayerServer((IntegratedServer) integrated.server);
        link = ServerLink.integrated(this, new Serving(integrated), seat);
        ClientPacketListener connection = link.listener;
        mc.setConnection(connection);
        integrated.addTicker(new PlayerCommands(mc, seat, connection)::tick);
        LocalPlayer player = new LocalPlayer(connection);
        player.setPos(seat.x, seat.y, seat.z);
        Level o = integrated.overworld;
        mc.level = new ClientLevel(Level.OVERWORLD, o.registryAccess(), o.getMinY(), o.getHeight(), o.getSeaLevel());
        mc.player = player;
        mc.gui.setScreen(null);
        ModLoader.get().clientJoin(mc);
        return "joined singleplayer world " + name + " at " + where(player);
    }

    /** Plays on a dedicated server: logs in over TCP, no integrated server; the level fills with the chunks it sends. */
    String connect(String address) throws Exception {
        if (mc.level != null) leave();
        int colon = address.lastIndexOf(':');
        link = ServerLink.connect(this, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)),
                "Player", mc.options.renderDistance().get());
        worldName = address;
        mc.setConnection(link.listener);
        LocalPlayer player = new LocalPlayer(link.listener);
        double[] at = link.spawn();
        player.setPos(at[0], at[1], at[2]);
        mc.level = link.level;
        mc.player = player;
        mc.gui.setScreen(null);
        ModLoader.get().clientJoin(mc);
        return "connected to " + address + " at " + where(player);
    }

    /** The server ended the connection. */
    void disconnected(ServerLink from, String reason) {
        if (link != from) return;
        System.out.println("game: disconnected: " + reason);
        leave();
    }

    /** Leaves the world: the client's leave event, the connection ends, then the integrated server stops. */
    String leave() {
        if (mc.level == null) return "not in a world";
        ModLoader.get().clientLeave(mc);
        mc.level = null;
        mc.player = null;
        mc.setConnection(null);
        link.close("left");
        link = null;
        if (integrated != null) {
            integrated.stop();
            mc.setSingleplayerServer(null);
            integrated = null;
        }
        mc.gui.setScreen(new TitleScreen());
        return "left " + worldName;
    }

    /** One client tick: the typed commands, the player's chunks, then the loader's tick event. */
    private void tick() {
        ModLoader.get().clientTickStart(mc);
        console.runDue();
        LocalPlayer p = mc.player;
        if (p != null && integrated != null) {
            // The integrated server learns where the player is by direct writes to its seat each
            // tick, whereas Minecraft's client sends movement packets, even to its integrated
            // server.
            seat.x = p.getX();
            seat.y = p.getY();
            seat.z = p.getZ();
            seat.view = mc.options.renderDistance().get();
            integrated.paused = mc.gui.screen() != null && mc.gui.screen().isPauseScreen();
            syncChunks(p);
        } else if (p != null) {
            link.moved(p.getX(), p.getY(), p.getZ(), mc.options.renderDistance().get());
            int rd = mc.options.getEffectiveRenderDistance(), cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            mc.level.getChunkSource().dropIf((x, z) -> Math.max(Math.abs(x - cx), Math.abs(z - cz)) > rd);
        }
        ModLoader.get().clientTick(mc);
    }

    /** The client holds the server's chunks within its render distance, and lets the others go. */
    private void syncChunks(LocalPlayer p) {
        int rd = mc.options.getEffectiveRenderDistance();
        int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
        var held = mc.level.getChunkSource();
        for (int dz = -rd; dz <= rd; dz++) for (int dx = -rd; dx <= rd; dx++) {
            if (held.hasChunk(cx + dx, cz + dz)) continue;
            LevelChunk c = integrated.chunks.get(ChunkPos.pack(cx + dx, cz + dz));
            if (c == null) continue;
            // The client holds the very chunk objects the integrated server holds, so a change
            // shows on both sides at once, whereas Minecraft's integrated server sends chunk
            // packets and the client builds its own copies.
            held.replace(cx + dx, cz + dz, c);
            SodiumChunks.loaded(cx + dx, cz + dz);
        }
        held.dropIf((x, z) -> Math.max(Math.abs(x - cx), Math.abs(z - cz)) > rd);
    }

    /** A frame: the world drawn from the player's eyes, the screen cleared and shown. */
    private void frame() {
        SodiumChunks.frame();
        if (mc.player != null) levelRenderer.renderLevel(mc.getDeltaTracker());
        GL11C.glClearColor(0.6f, 0.75f, 1f, 1f);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        Shots.take();
        glfwSwapBuffers(window);
        glfwPollEvents();
    }

    void run() {
        mc.tickHook = this::tick;
        mc.frameHook = this::frame;
        while (running && mc.isRunning()) mc.runTick(true);
        leave();
        // One more tick after leaving, as the game runs on the title screen, so the mods see it.
        mc.runTick(true);
        System.out.println("game: stopped; chunk fade " + mc.options.chunkSectionFadeInTime().get());
        System.out.flush();
        glfwDestroyWindow(window);
        glfwTerminate();
        System.exit(0);
    }
}
