// Part of the stand-in game: the server's console commands, on the client's console (the integrated server) or a server's.
package standin.game;

import java.util.function.Supplier;

/** {@code setblock X Y Z BLOCK} and {@code save}, run on the server's thread. */
public final class ServerCommands {
    private ServerCommands() {}

    public static void add(Console console, Supplier<GameServer> server) {
        console.add("setblock", a -> on(server).onThread(() -> on(server).setBlock(
                Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3])));
        console.add("save", a -> on(server).onThread(on(server)::save));
    }

    private static GameServer on(Supplier<GameServer> server) {
        GameServer s = server.get();
        if (s == null) throw new IllegalStateException("no server (join a world first)");
        return s;
    }
}
