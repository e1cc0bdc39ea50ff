// Part of the stand-in game: the dedicated server a player runs, with its console.
package standin.game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

import standin.launch.Start;

/**
 * {@code Start server [--loader L] [--gameDir DIR] [--port N]}: loads the mods with the loader (no
 * client entrypoints), makes the overworld of {@code DIR/world}, ticks it, and takes players on the
 * loopback address's port N. No player owns it. Typed commands hand their work to the server thread.
 */
public final class DedicatedServer {
    private final GameServer game;
    private final Serving serving;
    private final Console console = new Console();
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(Start.option(args, "--gameDir", "run-server")).toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        String mods = Start.option(args, "--mods", "");
        List<String> installed = mods.isEmpty() ? List.of() : Arrays.asList(mods.toLowerCase(Locale.ROOT).split(","));
        ModLoader.start(Start.option(args, "--loader", "fabric"), gameDir, installed, false);
        new DedicatedServer(gameDir).run(Integer.parseInt(Start.option(args, "--port", "25565")));
    }

    DedicatedServer(Path gameDir) {
        game = new GameServer(MinecraftServer::new, gameDir.resolve("world"), "world".hashCode());
        serving = new Serving(game);
        commands();
    }

    /** The console's commands. */
    private void commands() {
        console.add("stop", a -> {
            running = false;
            return "stopping";
        });
        console.add("list", a -> serving.list());
        ServerCommands.add(console, () -> game);
    }

    void run(int port) throws Exception {
        game.start("world");
        serving.listen(port);
        // The console's lines run here, each handing its work to the server thread.
        while (running) {
            console.runDue();
            GameServer.sleepNanos(50_000_000L);
        }
        serving.close("the server stopped");
        game.stop();
        System.out.flush();
        System.exit(0);
    }
}
