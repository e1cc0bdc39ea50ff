package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started by NeoForge and by Forge (--loader): in singleplayer the far view fills and draws, F8 flips the
 *  settings slot and F7 opens the tuning screen; then a dedicated server on the same loader streams to the client.
 *  Forge's server draws from the test add-on RoughLand, whose band tiles pack past one of FarParts' pieces, so they
 *  cross Forge's channel in parts. Small settings keep the runs short. */
class LoadersTest {
    @Test
    void neoForge(@TempDir Path dir) throws Exception {
        String[] out = play(dir, "neoforge");
        assertTrue(out[0].contains("neoforge: loaded [sprezfarview]; 10 payloads, 2 key mappings"), out[0]);
        assertTrue(out[1].matches("(?s).*in .*sprezfarview:hello 1 .*sprezfarview:tile \\d+ .*\nout .*sprezfarview:hi 1 .*"), out[1]);
    }

    @Test
    void forgeAndItsParts(@TempDir Path dir) throws Exception {
        String[] out = play(dir, "forge", "-Drough=true");
        assertTrue(out[0].contains("forge: loaded [sprezfarview]; channels [sprezfarview:stream], 2 key mappings"), out[0]);
        assertTrue(out[1].matches("(?s).*net in .*sprezfarview:stream \\d+ .*\nout .*sprezfarview:stream \\d+ .*") && !out[1].contains("sprezfarview:tile"), out[1]);
        assertTrue(out[0].contains("drawing the server's far land (floating blocks over the game's own noise"), out[0]);
        // Each full-detail tile packs past a piece and Forge's packet limit: it came in parts, and the band is whole.
        Matcher band = Pattern.compile("(\\d+) of columns 288x288 at 1 \\([^)]*, ([\\d.]+) kB\\)").matcher(out[2]);
        assertTrue(band.find() && Double.parseDouble(band.group(2)) > 1000, out[2]);
    }

    /** The client's whole output, its status on the server, and the server's output. */
    private static String[] play(Path dir, String loader, String... serverJvm) throws Exception {
        String port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = String.valueOf(s.getLocalPort());
        }
        Path c = dir.resolve("client");
        GameRun.smallView(c);
        List<String> jvm = new java.util.ArrayList<>(List.of(serverJvm));
        jvm.add("-Dsprezfarview.stream=true");
        try (Live server = new Live(dir.resolve("server"), jvm, "server", "--loader", loader, "--port", port);
             Live client = new Live(c, List.of(), "client", "--loader", loader)) {
            client.type("distance 4\njoin demo");
            for (String whole : List.of("every level whole", "the band whole", "the trees whole")) client.await("Far view: " + whole);
            client.type("status\nkey F8");
            client.await("Far view: now Custom: 32 chunks, full detail 64 blocks (finest 64), trees 384 blocks");
            client.type("key F7\nwait 0.2\nscreen\nkey F7\nleave");
            server.await("server: started world");
            client.type("connect localhost:" + port);
            client.await("Far view: the band whole", 2);
            client.type("status");
            String mp = client.await("\nuploaded:", 2);
            String out = client.end("quit"), s = server.end("stop");
            String sp = out.substring(out.indexOf("> status"), out.indexOf("> key F8"));
            for (String pipeline : List.of("far_view", "far_view_band", "far_view_trees"))
                assertTrue(sp.matches("(?s).*pipeline/" + pipeline + " [1-9]\\d* draws.*"), pipeline + " drawn: " + sp);
            assertTrue(out.contains("F8 pressed: Far view: flip A/B") && out.contains("F7 pressed: Far view settings"), out);
            assertTrue(out.contains("screen \"Far view tuning\" (FarTuningScreen)") && out.contains("F7 to the screen Far view tuning: taken"), out);
            mp = mp.substring(mp.lastIndexOf("> status"));
            assertTrue(mp.matches("(?s).*pipeline/far_view_band [1-9]\\d* draws.*"), "the server's band drawn: " + mp);
            assertTrue(s.contains("Far view: streaming to Player"), s);
            assertFalse(out.contains("Exception") || s.contains("Exception"), "no exception");
            return new String[] {out, mp, s};
        }
    }
}
