/*
 * Runs the game in its own process with Far View and the terraces add-on on the class path, types
 * a script of commands into it, and checks the log it writes. Every test goes through play, which
 * builds the java command line, writes the script to the game's input, waits up to 240 seconds and
 * returns the log. The tests cover a world answered null falling through to its generator,
 * vanillaWorlds off, a throwing add-on, NeoForge discovery and a dedicated server streaming to a
 * client.
 */
package com.example.terraces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game with Far View and this add-on on the class path, as a player runs it (`./play client --addons`). */
class TerracesGameTest {
    /**
     * This is the text of TerracesSource.describe() with STEP 6 and SEA 63, so it shows the
     * add-on's land is drawn.
     */
    private static final String TERRACES = "Far view: terraced land, steps of 6 blocks, sea level 63 (the terraces add-on): ";
    private static final String GENERATOR = "Far view: the game's own noise";

    @Test
    void theFarViewDrawsTheAddOnsLandAndAWorldItAnswersNullForFallsThrough(@TempDir Path game) throws Exception {
        // Only the world whose folder starts with the default prefix "terraces" gets land from the
        // add-on; demo is answered null.
        String out = play(game, List.of(), "join terraces\nwait 3\nleave\njoin demo\nwait 3\nquit\n");
        assertTrue(out.contains("fabric: terraces entrypoint 'sprezfarview': com.example.terraces.TerracesProvider"), out);
        int terraces = out.indexOf(TERRACES), demo = out.indexOf("Terraces: asked for the far land of demo minecraft:overworld");
        assertTrue(terraces > 0 && demo > terraces, "the terraces world is drawn from the add-on, then demo is asked about");
        assertTrue(out.indexOf(GENERATOR, demo) > 0, "demo, answered null, is drawn from its generator");
    }

    @Test
    void vanillaWorldsOffDrawsOnlyTheWorldsAnAddOnAnswersFor(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/sprezfarview.json"), "{\"vanillaWorlds\": false}");
        String out = play(game, List.of(), "join demo\nwait 3\nstatus\nleave\njoin terraces\nwait 3\nquit\n");
        assertFalse(out.contains(GENERATOR), out);
        assertTrue(out.contains("render distance 12 chunks, chunk fade 0.75"), "no far view in demo: the chunk fade stays");
        assertTrue(out.contains(TERRACES));
    }

    @Test
    void anAddOnThatThrowsIsDroppedWithAWarningAndNotAskedAgain(@TempDir Path game) throws Exception {
        // terraces2 also starts with "terraces", so a second "asked" line would appear if the
        // provider were not dropped after throwing.
        String out = play(game, List.of("-Dterraces.fail=true"), "join terraces\nwait 3\nleave\njoin terraces2\nwait 3\nquit\n");
        assertTrue(out.contains("WARN sprezfarview - Far view: terraces's far ground failed; not asked again"), out);
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of matches even when the log ends with one.
        assertEquals(1, out.split("Terraces: asked", -1).length - 1, "asked once");
        assertEquals(2, out.split(GENERATOR, -1).length - 1, "both worlds drawn from their generator");
    }

    @Test
    void onNeoForgeTheAddOnIsFoundByItsServiceFileAndNamedByItsModFile(@TempDir Path game) throws Exception {
        String out = play(game, List.of(), "join terraces\nwait 3\nquit\n", "--loader", "neoforge");
        assertTrue(out.matches("(?s).*neoforge: loaded \\[[^]]*terraces.*") && out.contains(TERRACES), out);
        // A separate game folder, so the failing run starts from fresh state and a log of its own.
        out = play(game.resolve("failing"), List.of("-Dterraces.fail=true"), "join terraces\nwait 3\nquit\n", "--loader", "neoforge");
        assertTrue(out.contains("WARN sprezfarview - Far view: terraces's far ground failed; not asked again"), out);
    }

    @Test
    void aDedicatedServerStreamsTheAddOnsLand(@TempDir Path game) throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port. The socket is closed at once so the
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        CompletableFuture<String> server = CompletableFuture.supplyAsync(() -> {
            try {
                // An empty terraces.worlds prefix matches every world, whatever folder name the
                // server uses.
                return play(game.resolve("server"), List.of("-Dterraces.worlds=", "-Dsprezfarview.stream=true"),
                        "wait 50\nstop\n", "server", "--port", String.valueOf(port));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The client's opening wait gives the server, started just before, time to come up before
        // it connects.
        String out = play(game.resolve("client"), List.of(), "wait 15\ndistance 4\nconnect localhost:" + port + "\nwait 10\nquit\n");
        assertTrue(out.contains("Far view: drawing the server's far land (terraced land, steps of 6 blocks"), out);
        assertTrue(server.get().contains("Far view: streaming to Player"));
    }

    /** Starts the game with this test's class path (the stand-ins, Far View, this add-on), types the script, returns the output. */
    private static String play(Path gameDir, List<String> jvm, String script, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(jvm);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.launch.Start"));
        cmd.addAll(List.of(args));
        // "client" goes right after the main class, ahead of the extra arguments: with args
        // "--loader neoforge" the size minus 2 places it before "--loader".
        if (args.length == 0 || !args[0].equals("server")) cmd.add(cmd.size() - args.length, "client");
        cmd.addAll(List.of("--gameDir", gameDir.toString()));
        Files.createDirectories(gameDir);
        Path log = gameDir.resolve("out.log");
        // Output and errors go to out.log in the game folder rather than a pipe, so the game never
        // stalls on a full pipe buffer.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        p.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
        // Closing the input tells the game the script has ended.
        p.getOutputStream().close();
        boolean ended = p.waitFor(240, TimeUnit.SECONDS);
        // The log is read and printed before the assertion, so a run that hung still shows its
        // output.
        if (!ended) p.destroyForcibly().waitFor();
        String out = Files.readString(log);
        System.out.println(out);
        assertTrue(ended, "the game ended by itself");
        return out;
    }
}
