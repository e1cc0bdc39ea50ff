package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in game with the mod as a player does: a process, typed commands in, its output back. */
final class GameRun {
    private GameRun() {}

    /** Starts {@code Start args...} with the -D options first, types the script, and waits for it to end. */
    static String play(Path gameDir, List<String> jvm, String script, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(jvm);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("standin.launch.Start");
        cmd.addAll(List.of(args));
        cmd.add("--gameDir");
        cmd.add(gameDir.toString());
        Path log = gameDir.resolve("out.log");
        Files.createDirectories(gameDir);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        p.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        boolean ended = p.waitFor(240, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String out = Files.readString(log);
        System.out.println(out);
        assertTrue(ended, "the game ended by itself");
        return out;
    }
}
