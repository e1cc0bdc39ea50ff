// Part of the stand-in game: typed commands on standard input, run on the game thread one a line.
package standin.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads standard input on its own thread; the game loop calls {@link #runDue()} each tick, which
 * runs the waiting lines in order until one says {@code wait}. Each command prints what it did.
 */
public final class Console {
    /** A command: the words after its name in, what it did out (printed after the line). */
    @FunctionalInterface
    public interface Command {
        String run(String[] args) throws Exception;
    }

    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private long waitUntil;

    public Console() {
        add("wait", a -> {
            waitUntil = System.nanoTime() + (long) (Double.parseDouble(a[0]) * 1e9);
            return "waiting " + a[0] + " s";
        });
        add("help", a -> "commands: " + String.join(", ", commands.keySet()));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("console: " + e);
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
    }

    public void add(String name, Command command) {
        commands.put(name, command);
    }

    /** The command of that name, or null. */
    public Command get(String name) {
        return commands.get(name);
    }

    /** Runs the lines that are due, on the calling (game) thread. */
    public void runDue() {
        while (System.nanoTime() >= waitUntil) {
            String line = lines.poll();
            if (line == null) return;
            run(line);
        }
    }

    /** Runs one line and prints it with its answer. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return;
        Command c = commands.get(words[0]);
        String out;
        try {
            String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
            out = c == null ? "unknown command: " + words[0] + " (try help)" : c.run(args);
        } catch (Exception e) {
            out = "failed: " + e;
        }
        System.out.println("> " + line.trim() + "\n" + out);
        System.out.flush();
    }
}
