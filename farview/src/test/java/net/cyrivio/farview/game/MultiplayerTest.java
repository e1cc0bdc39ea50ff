/*
 * Runs dedicated servers and clients as separate processes over loopback ports, driven through
 * their consoles with Live. server() writes the server settings when they are given, starts the
 * process, and waits for "server: started world". client() writes a small view and types distance
 * 4. The tests type commands, then await text or re-ask status until a counter appears. The first
 * test goes through three sessions in order against one server: a first join, a rejoin that keeps
 * what it holds, and a fresh client. It then checks the files kept on both sides. The other tests
 * check the byte rate limit, and servers that do not stream or lack the mod.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server and clients, each a process driven through its console, over a loopback port. The clients ask
 *  for a smaller far view than the defaults, to keep the runs short. */
class MultiplayerTest {
    private static String freePort() throws Exception {
        // Binds port 0 on loopback to get a free port and closes the socket before returning, so
        // the server can take the port afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return String.valueOf(s.getLocalPort());
        }
    }

    /** A client whose far view reaches 32 chunks, with a band of 64 blocks and trees to 256, at a render distance of 4. */
    private static Live client(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/sprezfarview.json"),
                "{\"preset\": \"CUSTOM\", \"distanceChunks\": 32, \"bandBlocks\": 64, \"treeBlocks\": 256}");
        Live c = new Live(dir, List.of(), "client");
        c.type("distance 4");
        return c;
    }

    private static Live server(Path dir, String settings, String port, String... more) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // With null settings no file is written. The third test relies on this to see the server
        // write its defaults.
        if (settings != null) Files.writeString(dir.resolve("config/sprezfarview-server.json"), settings);
        List<String> args = new ArrayList<>(List.of("server", "--port", port));
        args.addAll(List.of(more));
        // Extra arguments such as "--without sprezfarview" follow the port.
        Live s = new Live(dir, List.of("-Dsprezfarview.editedTicks=0", "-Dsprezfarview.debugEdits=true"), args.toArray(String[]::new));
        s.await("server: started world");
        return s;
    }

    private static long number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing match fails the test here instead of throwing in group().
        assertTrue(m.find(), regex);
        return Long.parseLong(m.group(1));
    }

    @Test
    void aStreamingServerGreetsTheClientDrawsForItKeepsWhatItHoldsAndSendsItsEdits(@TempDir Path dir) throws Exception {
        String port = freePort(), at = "connect localhost:" + port;
        try (Live server = server(dir.resolve("server"), "{\"stream\": true}", port); Live client = client(dir.resolve("client"))) {
            String s = server.await("server: listening on ");
            assertTrue(s.matches("(?s).*server: listening on [^\n]*:" + port + "\n.*"), s);
            assertTrue(s.contains("Far view: streaming the far land of the game's own noise (11 biomes, sea level 63) to players"));

            // hi, hello, join, welcome: the session opens, and the far view fills from the server's land.
            client.type(at);
            // On a first join the server holds no edits, so nothing is kept or asked for.
            String c = client.await("Far view: the server keeps 0 changed chunks; 0 kept from before, 0 asked for");
            assertTrue(c.contains("Far view: drawing the server's far land (the game's own noise"), c);
            client.await("Far view: the server's far land (the game's own noise");
            for (String whole : List.of("every level whole", "the band whole", "the trees whole")) client.await("Far view: " + whole);
            client.type("status");
            c = client.await("\nuploaded:");
            // The regex lists the packets received (hello, tile, welcome) and sent (hi, join) in
            // the order the status prints them.
            assertTrue(c.matches("(?s).*in .*sprezfarview:hello 1 .*sprezfarview:tile \\d+ .*sprezfarview:welcome 1 .*\nout .*sprezfarview:hi 1 .*sprezfarview:join 1 .*"), c);
            assertTrue(number(c, "pipeline/far_view_band (\\d+) draws") > 0, "the band drawn");
            server.await("Far view: streaming to Player (it keeps what it was sent; 0 names kept)");

            // Built on the server in ten chunks the client holds; they change there too. The player walks away, they unload and are told of.
            client.ask("status", "client holds 81");
            // Starting with "list" makes the server name its connected player, which is checked
            // below.
            StringBuilder build = new StringBuilder("list");
            // 2 chunk columns × 5 chunk rows × 3 blocks gives 30 setblocks in 10 chunks. The last
            // one is cx=3, cz=2, x=4, which is block 52 200 40, the line awaited next.
            for (int cx = 2; cx < 4; cx++) for (int cz = -2; cz < 3; cz++) for (int x = 2; x < 5; x++)
                build.append("\nsetblock ").append(cx * 16 + x).append(" 200 ").append(cz * 16 + 8).append(" cobbled_deepslate");
            server.type(build.toString());
            s = server.await("set 52 200 40 to minecraft:cobbled_deepslate (was minecraft:air)");
            // The UUID is the offline-mode one, derived from "OfflinePlayer:Player".
            assertTrue(s.contains("1 connected: Player (" + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()) + ", remote)"), s);
            client.ask("status", "minecraft:block 30 (");
            // Moving away unloads the 10 edited chunks. The server reports one "sent to 1 players"
            // line per chunk, and the client counts 10 edit packets.
            client.type("tp -100 80 8");
            server.await("changed: sent to 1 players", 10);
            client.ask("status", "sprezfarview:edit 10 (");

            // A second join keeps the names, tiles and edits the client holds, and asks for fewer tiles.
            client.type("leave\n" + at);
            // The rejoin holds all 10 edits from the first session, so it asks for none.
            c = client.await("the server keeps 10 changed chunks; 10 kept from before, 0 asked for");
            assertFalse(c.contains("from nothing"), "welcomed to keep what it holds");
            assertTrue(server.await("Far view: streaming to Player", 2).matches("(?s).*it keeps what it was sent; [1-9]\\d* names kept\\).*"),
                    "the second join holds names");
            client.await("Far view: every level whole", 2);
            client.type("leave");
            // The second "tiles sent" line is the rejoin's summary. The regex finds the two
            // session summaries in order, and the second must have fewer tiles sent and some taken
            // from what was kept.
            c = client.await("tiles sent", 2);
            Matcher sessions = Pattern.compile("from the server's far land \\(.*\\): (\\d+) tiles sent \\(.*\\), (\\d+) from what was kept").matcher(c);
            assertTrue(sessions.find());
            long first = Long.parseLong(sessions.group(1));
            assertTrue(sessions.find());
            assertTrue(Long.parseLong(sessions.group(1)) < first && Long.parseLong(sessions.group(2)) > 0, "the second asks for fewer: " + c);
            client.end("quit");

            // A client holding nothing is told of the edits and asks for them.
            try (Live other = client(dir.resolve("other"))) {
                other.type(at);
                // A client with an empty directory holds none of the 10 edits and asks for them
                // all.
                other.await("the server keeps 10 changed chunks; 0 kept from before, 10 asked for");
                assertTrue(other.ask("status", "sprezfarview:edit 10 (").contains("sprezfarview:ask_edits 1 ("));
                other.end("quit");
            }
            s = server.end("stop");
            assertTrue(s.contains("Far view: streamed: "), "the server's stats");
            assertFalse(s.contains("Exception"), s);

            Properties world = new Properties();
            // The server's world.properties gives the world id that names the client's cache
            // directory under sprezfarview/servers.
            world.load(Files.newBufferedReader(dir.resolve("server/world/sprezfarview/stream/world.properties")));
            for (String f : List.of("tiles.dat", "palette.txt")) assertTrue(Files.size(dir.resolve("server/world/sprezfarview/stream/" + f)) > 0, f);
            Path kept = dir.resolve("client/sprezfarview/servers/" + world.getProperty("world"));
            for (String f : List.of("tiles.dat", "palette.txt", "edits.dat")) assertTrue(Files.size(kept.resolve(f)) > 0, f);
            // The block placed above is in the client's kept palette.
            assertTrue(Files.readString(kept.resolve("palette.txt")).contains("s minecraft:cobbled_deepslate"));
        }
    }

    @Test
    void theServerSendsNoFasterThanItsBytesPerSecond(@TempDir Path dir) throws Exception {
        String port = freePort();
        try (Live server = server(dir.resolve("server"), "{\"stream\": true, \"bytesPerSecond\": 2000}", port);
             Live client = client(dir.resolve("client"))) {
            server.await("at most 2000 bytes a second each");
            // Waiting for the echo of distance 4 starts the clock once the client is ready, so the
            // time measured covers the connection.
            client.await("> distance 4");
            long t0 = System.nanoTime();
            client.type("connect localhost:" + port);
            client.await("Far view: the server's far land");
            client.type("wait 10\nstatus");
            String c = client.await("\nuploaded:");
            double seconds = (System.nanoTime() - t0) / 1e9;
            long bytes = number(c, "sprezfarview:tile \\d+ \\((\\d+) bytes\\)");
            // A quarter second's worth may be held up, and one tile may go past what is left; unbounded, some 100 kB come.
            assertTrue(bytes > 0 && bytes <= 2000 * seconds + 500 + 32_000, bytes + " bytes in " + seconds + " s");
            client.end("quit");
            server.end("stop");
        }
    }

    @Test
    void aServerThatDoesNotStreamOrLacksTheModGivesTheClientNothingToDraw(@TempDir Path dir) throws Exception {
        String off = freePort(), none = freePort();
        try (Live plain = server(dir.resolve("off"), null, off);
             Live vanilla = server(dir.resolve("none"), null, none, "--without", "sprezfarview");
             Live client = client(dir.resolve("client"))) {
            // One script visits both servers. The output is split at "> leave" so that each half
            // holds only its own server's lines.
            client.type("connect localhost:" + off + "\nwait 3\nstatus\nkey F7\nwait 0.2\nscreen\nkey F7\nleave\nconnect localhost:" + none + "\nwait 3\nstatus");
            String c = client.end("quit");
            String first = c.substring(c.indexOf("> connect localhost:" + off), c.indexOf("> leave"));
            String second = c.substring(c.indexOf("> connect localhost:" + none));
            // Streaming off: the client says hi, the server does not answer, and the tuning screen says nothing is drawn.
            assertTrue(first.matches("(?s).*out .*sprezfarview:hi 1 .*") && !first.contains("sprezfarview:hello"), first);
            assertTrue(first.contains("    Not drawing this world\n"), first);
            // No mod there: the server named no channel of the mod, so the client says nothing.
            assertTrue(second.contains("\nout minecraft:login 1 (") && !second.contains("sprezfarview:"), second);
            assertFalse(c.contains("Far view: the server's far land"), "the far view did not start");
            assertTrue(Files.readString(dir.resolve("off/config/sprezfarview-server.json")).contains("\"stream\": false"), "written with the defaults");
            assertFalse(plain.end("stop").contains("Far view: streaming"));
            assertFalse(vanilla.end("stop").contains("sprezfarview"));
        }
    }
}
