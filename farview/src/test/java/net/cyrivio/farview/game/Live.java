package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A game process typed to line by line while it runs, its output read as it comes: a server and its clients side by side. */
final class Live implements AutoCloseable {
    private final Process p;
    private final Path log;

    /** Starts {@code Start args...} with the -D options first. */
    Live(Path gameDir, List<String> jvm, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(jvm);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.launch.Start"));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("--gameDir", gameDir.toString()));
        Files.createDirectories(gameDir);
        log = gameDir.resolve("out.log");
        p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    void type(String lines) throws IOException {
        p.getOutputStream().write((lines + "\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().flush();
    }

    /** The output so far, once it holds the text; fails after a minute without it. */
    String await(String text) throws IOException, InterruptedException {
        return await(text, 1);
    }

    /** The output once it holds the text so many times; fails after a minute without. */
    String await(String text, int times) throws IOException, InterruptedException {
        for (long until = System.nanoTime() + 60_000_000_000L; System.nanoTime() < until; Thread.sleep(200)) {
            String out = Files.readString(log);
            if (out.split(java.util.regex.Pattern.quote(text), -1).length > times) return out;
        }
        System.out.println(Files.readString(log));
        throw new AssertionError("not " + times + " times '" + text + "' in the output");
    }

    /** Types the command every second until the output holds the text; fails after a minute without. */
    String ask(String command, String text) throws IOException, InterruptedException {
        for (long until = System.nanoTime() + 60_000_000_000L; System.nanoTime() < until; Thread.sleep(1000)) {
            type(command);
            String out = Files.readString(log);
            if (out.contains(text)) return out;
        }
        return await(text);
    }

    /** Types the last line; the whole output once the process has ended. */
    String end(String line) throws IOException, InterruptedException {
        type(line);
        p.getOutputStream().close();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        String out = Files.readString(log);
        System.out.println(out);
        assertTrue(ended, "the game ended by itself");
        return out;
    }

    @Override
    public void close() {
        p.destroyForcibly();
    }
}
