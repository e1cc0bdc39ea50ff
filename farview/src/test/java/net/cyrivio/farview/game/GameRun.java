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

    /** Writes a settings file asking for a small far view (slot B's trees a little further), so a run fills fast. */
    static void smallView(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/sprezfarview.json"), """
                {"preset": "CUSTOM", "distanceChunks": 32, "bandBlocks": 64, "treeBlocks": 256,
                 "other": {"preset": "CUSTOM", "distanceChunks": 32, "bandBlocks": 64, "treeBlocks": 384}}
                """);
    }

    /** Starts {@code Start args...} (or {@code Launch CLIENT configs main args...}) with the -D options first, types the
     *  script, and waits for it to end. A script line {@code # await TEXT} holds the lines after it until TEXT has come out since the last command typed. */
    static String play(Path gameDir, List<String> jvm, String script, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(jvm);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(args[0].equals("CLIENT") ? "standin.launch.Launch" : "standin.launch.Start");
        cmd.addAll(List.of(args));
        cmd.add("--gameDir");
        cmd.add(gameDir.toString());
        Path log = gameDir.resolve("out.log");
        Files.createDirectories(gameDir);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long until = System.nanoTime() + 200_000_000_000L;
        try (var in = p.getOutputStream()) {
            int from = 0;
            for (String line : script.split("\n")) {
                if (!line.startsWith("# await ")) {
                    from = (int) Files.size(log);
                    in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    in.flush();
                }
                while (line.startsWith("# await ") && p.isAlive() && System.nanoTime() < until) {
                    byte[] b = Files.readAllBytes(log);
                    if (new String(b, from, b.length - from, StandardCharsets.UTF_8).contains(line.substring(8))) break;
                    Thread.sleep(200);
                }
            }
        } catch (IOException ended) {
            // The game stopped reading: it has ended.
        }
        boolean ended = p.waitFor(240, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String out = Files.readString(log);
        System.out.println(out);
        assertTrue(ended, "the game ended by itself");
        return out;
    }
}
