/*
 * Drives the mod's public dev calls from inside a running game and checks what they print. The
 * test writes small settings, starts the game with Harness as its main class, and types a script
 * that joins a world. The script holds at "# await harness: done" until the harness is finished,
 * then prints the settings file and quits. Harness runs its calls on its own thread, after the
 * game exists and the view has filled. It sends each call to the game thread and prints "harness:
 * call: result". After each retune it waits until the trees are whole at the new reach, so every
 * status line it prints describes a finished fill.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.cyrivio.farview.FarKeys;
import net.cyrivio.farview.FarView;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.game.Client;

/** The public dev calls, made by a harness inside the running game (its main starts the game, then calls them on the
 *  game thread once the view is whole) while the player plays by typed commands. */
class DevCallsTest {
    @Test
    void aHarnessOpensRetunesFlipsAndReadsTheStatus(@TempDir Path game) throws Exception {
        // Slot A gets trees to 256 and slot B trees to 384, so after A is retuned to 512, the
        // flip's status must read 384.
        GameRun.smallView(game);
        // A first argument of "CLIENT" makes GameRun launch through Launch with the mixin config
        // and Harness as main. The await keeps the file check until after both retunes.
        String out = GameRun.play(game, List.of(), "distance 4\njoin demo\n# await harness: done\nfile config/sprezfarview.json\nquit\n",
                "CLIENT", "sprezfarview.mixins.json", Harness.class.getName());
        assertTrue(out.contains("harness: open: tuning true, Far view tuning\n"));
        assertTrue(out.contains("harness: close: tuning false\n"));
        // The slice runs from the retune's own line to the flip's line, so it also takes in the
        // status that whole(512) prints between them.
        String retuned = out.substring(out.indexOf("harness: trees=512"), out.indexOf("harness: flip"));
        assertTrue(retuned.contains("Far view: now Custom: 32 chunks, full detail 64 blocks (finest 64), trees 512 blocks"), retuned);
        assertTrue(retuned.matches("(?s).*harness: status: A Custom: 32 chunks, full detail 64 blocks \\(finest 64\\), trees 512 blocks; "
                + "Status\\[running=true, [^\n]*trees=512, levels=2, levelsWhole=2, [^\n]*treesMissing=0, treesSeconds=\\d.*"), "retuned and whole");
        assertTrue(out.matches("(?s).*harness: flip: .*harness: status: B Custom: [^\n]*trees 384 blocks; Status\\[running=true, [^\n]*trees=384, .*"));
        // on() turns the thrown exception into text, so the harness carries on and still reaches
        // "done".
        assertTrue(out.contains("harness: height=3: threw java.lang.IllegalArgumentException: height=3\n"), "an unknown key fails");
        String file = out.substring(out.indexOf("> file config/sprezfarview.json"));
        assertTrue(file.contains("\"treeBlocks\": 384") && file.contains("\"slot\": \"B\"") && file.contains("\"treeBlocks\": 512"), file);
        assertFalse(out.contains("harness failed"));
    }

    /** The game's main here: starts a thread that makes the calls, then the game. */
    public static final class Harness {
        public static void main(String[] args) throws Exception {
            Thread calls = new Thread(Harness::calls, "Harness");
            // A daemon thread does not keep the JVM alive once the game has stopped.
            calls.setDaemon(true);
            calls.start();
            Client.main(args);
        }

        private static void calls() {
            try {
                while (Minecraft.getInstance() == null || Double.isNaN(FarView.filledSeconds())) Thread.sleep(100);
                Minecraft mc = Minecraft.getInstance();
                say("open", () -> { FarKeys.dev("open"); return "tuning " + FarKeys.tuning(mc.gui.screen()) + ", " + mc.gui.screen().getTitle().getString(); });
                say("close", () -> { FarKeys.dev("close"); return "tuning " + FarKeys.tuning(mc.gui.screen()); });
                say("trees=512", () -> { FarKeys.dev("trees=512"); return FarKeys.devStatus(); });
                whole(512);
                say("flip", () -> { FarKeys.dev("flip"); return FarKeys.devStatus(); });
                whole(384);
                say("height=3", () -> { FarKeys.dev("height=3"); return "no failure"; });
                System.out.println("harness: done");
            } catch (Exception e) {
                System.out.println("harness failed: " + e);
            }
        }

        /** Waits for the trees to be whole again out to the new reach, then prints the status. */
        private static void whole(int trees) throws Exception {
            String s;
            // The do-while sleeps 200 ms before each read. The ", " after the number keeps
            // trees=512 from matching a larger value such as 5120.
            do Thread.sleep(200);
            while (!(s = on(FarKeys::devStatus)).matches(".*trees=" + trees + ", .*treesMissing=0, treesSeconds=\\d.*"));
            System.out.println("harness: status: " + s);
        }

        private static void say(String call, Callable<String> what) throws Exception {
            // Prints whatever on() returns, either the call's result or "threw ...".
            System.out.println("harness: " + call + ": " + on(what));
        }

        /** Runs on the game thread and gives back what it gave, or what it threw. */
        private static String on(Callable<String> what) throws Exception {
            CompletableFuture<String> answer = new CompletableFuture<>();
            // The lambda is queued on the game thread, because the dev calls and the screen must
            // be touched there.
            Minecraft.getInstance().execute(() -> {
                try {
                    answer.complete(what.call());
                } catch (Exception e) {
                    // The failure completes the future with text instead of failing it, so a
                    // throwing call still gives a line.
                    answer.complete("threw " + e);
                }
            });
            // A game thread that does not answer within 30 s raises a TimeoutException. calls()
            // catches it and prints "harness failed".
            return answer.get(30, TimeUnit.SECONDS);
        }
    }
}
