/*
 * Starts the game through the Fabric loader in an empty folder and joins a world. It then checks
 * the output for the mod's main and client entrypoints, an applied client mixin, the far view's
 * start line and the status. It also checks the chunk fade value, 0.0 while the far view runs and
 * 0.75 once the game stops.
 */
package net.cyrivio.farview.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game started with the mod through Fabric: entrypoints, mixins, a world joined, the far view started. */
class StartTest {
    @Test
    void fabricStartsTheModAndTheFarViewInASingleplayerWorld(@TempDir Path game) throws Exception {
        String out = GameRun.play(game, List.of(), """
                join demo
                wait 3
                status
                quit
                """, "client", "--loader", "fabric");
        assertTrue(out.contains("fabric: sprezfarview entrypoint 'main': net.cyrivio.farview.fabric.FarViewFabric"), out);
        assertTrue(out.contains("fabric: sprezfarview entrypoint 'client': net.cyrivio.farview.fabric.FarViewFabricClient"));
        assertTrue(out.contains("Applied sprezfarview.mixins.json:FarDevFrameMixin"), "a client mixin applied");
        assertTrue(out.contains("joined singleplayer world demo"));
        // The digits stand for any level count, sample spacing and reach, so this checks only that
        // the start line has this shape.
        assertTrue(out.matches("(?s).*Far view: .*: \\d levels of 256 samples a side, \\d+ to \\d+ blocks apart, out to \\d+ blocks.*"),
                "the far view started");
        assertTrue(out.contains("> status\nworld demo, at"));
        assertTrue(out.contains("chunk fade 0.0"), "the far view turns the chunk fade off while it runs");
        assertTrue(out.contains("game: stopped; chunk fade 0.75"), "and sets it back when the game stops");
    }
}
