// Part of the stand-in game: the integrated server taking what the player's client sends it.
package standin.game;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/**
 * On each server tick, takes what the player's connection sent ({@link ClientPacketListener#outgoing}): chat
 * commands ({@code gamemode}, {@code gamerule}, {@code time}, {@code weather}, {@code tp}) run against the world's
 * state with the game's feedback in the log, and the abilities the player flies with. What changes the player goes
 * back to the client on its own thread, as the game's packets do.
 */
final class PlayerCommands {
    private final Minecraft mc;
    private final GameServer.Seat seat;
    private final ClientPacketListener from;
    private final Map<String, Boolean> rules = new TreeMap<>(Map.of("advance_time", true, "advance_weather", true));
    private long dayTime;
    private String weather = "clear";
    private boolean mayfly, flying;

    PlayerCommands(Minecraft mc, GameServer.Seat seat, ClientPacketListener from) {
        this.mc = mc;
        this.seat = seat;
        this.from = from;
    }

    void tick() {
        if (rules.get("advance_time")) dayTime++;
        for (Object sent; (sent = from.outgoing.poll()) != null; ) {
            if (sent instanceof LocalPlayer.Abilities a) flying = a.flying && mayfly;
            else if (sent instanceof String command) {
                String said;
                try {
                    said = run(command.trim().split("\\s+"));
                } catch (RuntimeException e) {
                    said = "Incorrect argument for command: " + command;
                }
                GameServer.LOG.info("[{}: {}]", seat.player.getName().getString(), said);
            }
        }
    }

    private String run(String[] w) {
        switch (w[0]) {
            case "gamemode" -> {
                if (!Map.of("survival", 0, "creative", 1, "adventure", 2, "spectator", 3).containsKey(w[1])) throw new IllegalArgumentException();
                String mode = w[1];
                mayfly = mode.equals("creative") || mode.equals("spectator");
                flying &= mayfly;
                boolean may = mayfly, fly = flying;
                toClient(p -> { p.getAbilities().mayfly = may; p.getAbilities().flying = fly; });
                return "Set own game mode to " + mode.substring(0, 1).toUpperCase(Locale.ROOT) + mode.substring(1) + " Mode";
            }
            case "gamerule" -> {
                if (!rules.containsKey(w[1])) return "Unknown game rule: " + w[1];
                if (w.length == 2) return "Gamerule " + w[1] + " is currently set to: " + rules.get(w[1]);
                if (!w[2].equals("true") && !w[2].equals("false")) throw new IllegalArgumentException();
                rules.put(w[1], Boolean.parseBoolean(w[2]));
                return "Gamerule " + w[1] + " is now set to: " + w[2];
            }
            case "time" -> {
                if (!w[1].equals("set")) throw new IllegalArgumentException();
                Integer named = Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000).get(w[2]);
                dayTime = named != null ? named : Long.parseLong(w[2]);
                return "Set the time to " + dayTime;
            }
            case "weather" -> {
                if (!w[1].matches("clear|rain|thunder")) throw new IllegalArgumentException();
                weather = w[1];
                return "Set the weather to " + (weather.equals("rain") ? "rain" : weather.equals("thunder") ? "rain & thunder" : "clear");
            }
            case "tp" -> {
                // tp [@s] X Y Z [YAW PITCH], each place ~ (where the player is) or ~N (that far from it) or N.
                int i = w[1].equals("@s") ? 2 : 1;
                double x = coord(w[i], seat.x), y = coord(w[i + 1], seat.y), z = coord(w[i + 2], seat.z);
                boolean turn = w.length > i + 3;
                float yaw = turn ? Float.parseFloat(w[i + 3]) : 0, pitch = turn ? Float.parseFloat(w[i + 4]) : 0;
                toClient(p -> {
                    p.setPos(x, y, z);
                    if (!turn) return;
                    p.setYRot(yaw);
                    p.yRotO = yaw;
                    p.setXRot(pitch);
                });
                return String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f", seat.player.getName().getString(), x, y, z);
            }
            default -> {
                return "Unknown or incomplete command: " + w[0];
            }
        }
    }

    private static double coord(String s, double here) {
        return s.startsWith("~") ? here + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
    }

    /** Hands a change of the player to the client's thread, if the player is still in this world. */
    private void toClient(java.util.function.Consumer<LocalPlayer> change) {
        mc.execute(() -> {
            if (mc.player != null && mc.player.connection == from) change.accept(mc.player);
        });
    }
}
