package net.cyrivio.farview;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.LoggerFactory;

/**
 * The dev harness, off unless {@code -Dsprezfarview.devShot} is set: it puts the
 * client creative, flies the camera up and tilted down, waits for the whole,
 * saves one capture and quits. {@code devUp} the platform's height, {@code
 * devPitch} the camera's, {@code devLimit} the longest wait for the whole, in
 * seconds.
 *
 * <p>{@code devAt} instead teleports the camera to the given position, commas
 * standing for spaces.
 *
 * <p>{@code devRecord} is ticks apart between captures for a timelapse of the
 * fill, each named by the milliseconds since the world opened.
 *
 * <p>{@code devRecordFast} is the seconds from the world opening during which
 * every tick is captured.
 */
final class FarDev {
    /**
     * Unset leaves the tick hook unregistered, and driving() stays false.
     */
    private static final String SHOT = System.getProperty("sprezfarview.devShot");
    private static final int UP = Integer.getInteger("sprezfarview.devUp", 80);
    private static final int PITCH = Integer.getInteger("sprezfarview.devPitch", 10);
    private static final int LIMIT = Integer.getInteger("sprezfarview.devLimit", 300);
    /** 0 is off, else ticks apart between timelapse captures, named by the milliseconds since the world opened. */
    private static final int RECORD = Integer.getInteger("sprezfarview.devRecord", 0);
    /** Seconds from the world opening during which every tick is captured. */
    private static final int RECORD_FAST = Integer.getInteger("sprezfarview.devRecordFast", 0);
    /** A position to take the camera to, commas for spaces; also shortens the setup wait. */
    private static final String AT = System.getProperty("sprezfarview.devAt");

    private static int tick;
    private static int shotAt;
    private static long openNanos;
    private static boolean filledNoted;

    private FarDev() {
    }

    static void register() {
        if (SHOT == null) return;
        ClientTickEvents.END_CLIENT_TICK.register(FarDev::tick);
    }

    static boolean driving() {
        return SHOT != null;
    }

    private static void tick(Minecraft mc) {
        // Ticks count only in a world with no screen open, so every wait pauses while a menu is
        // up.
        if (mc.player == null || mc.gui.screen() != null) return;
        tick++;
        // Milliseconds below are measured from this first counted tick.
        if (tick == 1) openNanos = System.nanoTime();
        /* with a target position the setup starts almost at once */
        int setup = AT != null ? 2 : 40;

        if (tick == setup) {
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            mc.player.connection.sendCommand("gamemode creative");
            mc.player.connection.sendCommand("gamerule advance_time false");
            mc.player.connection.sendCommand("gamerule advance_weather false");
            mc.player.connection.sendCommand("time set noon");
            mc.player.connection.sendCommand("weather clear");
            mc.player.connection.sendCommand(AT != null
                    ? String.format("tp @s %s -90 %d", AT.replace(',', ' '), PITCH)
                    : String.format("tp @s ~ ~%d ~ -90 %d", UP, PITCH));
        }
        /* creative flight two ticks after the gamemode change */
        if (tick == setup + 2) {
            // Flight is switched on two ticks after the setup commands, once the gamemode change
            // has had time to take.
            mc.player.getAbilities().flying = true;
            mc.player.onUpdateAbilities();
        }

        /* a capture every RECORD ticks, or every tick during the first RECORD_FAST seconds */
        long ms = (System.nanoTime() - openNanos) / 1_000_000;
        // When RECORD is 0, the RECORD > 0 test short-circuits before the modulo, so every is
        // never used as a zero divisor.
        int every = ms < RECORD_FAST * 1000L ? 1 : RECORD;
        // Captures stop once the final shot's tick is reached.
        if (RECORD > 0 && tick >= setup + 4 && (tick - setup - 4) % every == 0 && (shotAt == 0 || tick < shotAt)) {
            File dir = new File(new File(mc.gameDirectory, "screenshots"), SHOT);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Zero-padded to nine digits so the files sort by time. For example, 1234 ms gives
            // 000001234.png.
            Screenshot.grab(mc.gameDirectory, SHOT + "/" + String.format("%09d", ms) + ".png",
                    mc.gameRenderer.mainRenderTarget(), 1, c -> {});
        }
        // Logged only once.
        if (!filledNoted && !Double.isNaN(FarView.filledSeconds())) {
            filledNoted = true;
            LoggerFactory.getLogger("sprezfarview").info("Far view: dev record: whole at {} ms after the world opened", ms);
        }
        /* shoot three seconds after the whole is in, or after the wait runs out */
        if (shotAt == 0 && tick > 60 && (!Double.isNaN(FarView.filledSeconds()) || tick > LIMIT * 20))
            shotAt = tick + 60;
        // The shot is taken 60 ticks (three seconds at 20 a second) after the whole is in, or
        // after LIMIT * 20 ticks. Nothing is scheduled before tick 60.
        if (tick == shotAt) {
            Screenshot.grab(mc.gameDirectory, SHOT + ".png", mc.gameRenderer.mainRenderTarget(), 1, c -> {});
            LoggerFactory.getLogger("sprezfarview").info("Far view: dev shot {} (filled in {} s; {})", SHOT,
                    String.format("%.1f", FarView.filledSeconds()), FarKeys.devStatus());
        }
        // Quits 40 ticks after the shot, leaving time for the capture to be written.
        if (shotAt != 0 && tick == shotAt + 40) mc.stop();
    }
}
