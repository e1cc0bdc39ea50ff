package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server and clients, each a process driven through its console, over a loopback port. */
class MultiplayerTest {
    private static String freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return String.valueOf(s.getLocalPort());
        }
    }

    @Test
    void aStreamingServerGreetsTheClientKeepsWhatItHoldsAndSendsItsEditsWithinItsRate(@TempDir Path dir) throws Exception {
        String port = freePort(), at = "connect localhost:" + port;
        Files.createDirectories(dir.resolve("server/config"));
        Files.writeString(dir.resolve("server/config/sprezfarview-server.json"), "{\"stream\": true, \"bytesPerSecond\": 200}");
        try (Live server = new Live(dir.resolve("server"), List.of("-Dsprezfarview.editedTicks=0", "-Dsprezfarview.debugEdits=true"),
                "server", "--port", port);
             Live client = new Live(dir.resolve("client"), List.of(), "client")) {
            server.await("Far view: streaming the far land of the game's own noise (11 biomes, sea level 63) to players (2 threads, at most 200 bytes a second each; 0 tiles kept, 0 MB)");
            assertTrue(server.await("server: listening on ").matches("(?s).*server: listening on [^\\n]*:" + port + "\\n.*"));

            // hi, hello, join, welcome: the session opens, and the far view starts on the server's land.
            client.type(at);
            String c = client.await("Far view: the server keeps 0 changed chunks; 0 kept from before, 0 asked for");
            assertTrue(c.contains("Far view: drawing the server's far land (the game's own noise"), c);
            client.await("Far view: the server's far land (the game's own noise"); // the far view started on it
            client.type("status");
            c = client.await("\nout minecraft:login");
            assertTrue(c.matches("(?s).*in .*sprezfarview:hello 1 .*sprezfarview:welcome 1 .*\nout .*sprezfarview:hi 1 .*sprezfarview:join 1 .*"), c);
            server.await("Far view: streaming to Player (it keeps what it was sent; 0 names kept)");

            // Built on the server in ten chunks the client holds; they change there too. The player walks away, they unload and are told of.
            client.ask("status", "client holds 625");
            StringBuilder build = new StringBuilder("list");
            for (int z = -56; z < 104; z += 16) for (int x = 194; x < 197; x++) build.append("\nsetblock ").append(x).append(" 200 ").append(z).append(" cobbled_deepslate");
            server.type(build.toString());
            String s = server.await("set 196 200 88 to minecraft:cobbled_deepslate (was minecraft:air)");
            assertTrue(s.contains("1 connected: Player (" + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()) + ", remote)"), s);
            client.ask("status", "minecraft:block 30 ("); // the client sees the blocks change
            client.type("tp -100 80 8");
            server.await("changed: sent to 1 players", 10);
            client.ask("status", "sprezfarview:edit 10 (");

            // A second join keeps the names, tiles and edits the client holds.
            client.type("leave\n" + at);
            c = client.await("the server keeps 10 changed chunks; 10 kept from before, 0 asked for");
            assertFalse(c.contains("from nothing"), "welcomed to keep what it holds");
            assertTrue(server.await("Far view: streaming to Player", 2).matches("(?s).*it keeps what it was sent; [1-9]\\d* names kept\\).*"),
                    "the second join holds names");
            client.end("quit");

            // A client holding nothing asks for the edits, and is sent them no faster than 200 bytes a second.
            try (Live other = new Live(dir.resolve("other"), List.of(), "client")) {
                other.type(at);
                other.await("the server keeps 10 changed chunks; 0 kept from before, 10 asked for");
                long t0 = System.nanoTime();
                String o = other.ask("status", "sprezfarview:edit 10 (");
                assertTrue(System.nanoTime() - t0 > 3_000_000_000L, "ten edits of about 100 bytes take five seconds");
                assertTrue(o.contains("sprezfarview:ask_edits 1 ("), o);
                other.end("quit");
            }
            s = server.end("stop");
            assertTrue(s.contains("Far view: streamed: "), "the server's stats");
            assertTrue(s.contains("server: Player disconnected: left"));

            Properties world = new Properties();
            world.load(Files.newBufferedReader(dir.resolve("server/world/sprezfarview/stream/world.properties")));
            for (String f : List.of("tiles.dat", "palette.txt")) assertTrue(Files.exists(dir.resolve("server/world/sprezfarview/stream/" + f)), f);
            Path kept = dir.resolve("client/sprezfarview/servers/" + world.getProperty("world"));
            for (String f : List.of("tiles.dat", "palette.txt", "edits.dat")) assertTrue(Files.exists(kept.resolve(f)), f);
            assertTrue(Files.readString(kept.resolve("palette.txt")).contains("s minecraft:cobbled_deepslate"));
        }
    }

    @Test
    void aServerThatDoesNotStreamOrLacksTheModGivesTheClientNothingToDraw(@TempDir Path dir) throws Exception {
        String off = freePort(), none = freePort();
        try (Live plain = new Live(dir.resolve("off"), List.of(), "server", "--port", off);
             Live vanilla = new Live(dir.resolve("none"), List.of(), "server", "--port", none, "--without", "sprezfarview");
             Live client = new Live(dir.resolve("client"), List.of(), "client")) {
            plain.await("server: started world");
            vanilla.await("server: started world");
            client.type("connect localhost:" + off + "\nwait 3\nstatus\nleave\nconnect localhost:" + none + "\nwait 3\nstatus");
            String c = client.end("quit");
            String first = c.substring(c.indexOf("> connect localhost:" + off), c.indexOf("> leave"));
            String second = c.substring(c.indexOf("> connect localhost:" + none));
            // Streaming off: the client says hi, the server does not answer, and nothing is drawn.
            assertTrue(first.matches("(?s).*out .*sprezfarview:hi 1 .*") && !first.contains("sprezfarview:hello"), first);
            // No mod there: the server named no channel of the mod, so the client says nothing.
            assertTrue(second.contains("\nout minecraft:login 1 (") && !second.contains("sprezfarview:"), second);
            assertFalse(c.contains("Far view: the server's far land"), "the far view did not start");
            assertTrue(Files.readString(dir.resolve("off/config/sprezfarview-server.json")).contains("\"stream\": false"));
            assertFalse(plain.end("stop").contains("Far view: streaming"));
            assertFalse(vanilla.end("stop").contains("sprezfarview"));
        }
    }
}
