package net.cyrivio.farview;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.LoggerFactory;

/** Dev runs: with -Dsprezfarview.devShot=NAME the client stands the player over the far view, takes a
 * shot when it is full, logs how long the fill took, and exits.
 *
 *  devShot: the shot's name.
 *  devUp, devPitch: blocks up and degrees down.
 *  devAt: x,y,z to stand at instead.
 *  devRecord, devRecordFast: ticks between recorded frames, saved as NAME/milliseconds.png; every tick
 *   for the first devRecordFast seconds.
 *  devShots, devShotGap: how many shots, and seconds between them.
 *  devLimit: seconds to wait for the view to fill before shooting anyway.
 *  devIdle: seconds another far view's feed must stay quiet before it counts as full.
 *  devFrames: seconds of a slow full turn whose frame times are logged. */
public final class FarDev {
	private FarDev() {}

	private static final String SHOT = System.getProperty("sprezfarview.devShot");
	private static final int UP = Integer.getInteger("sprezfarview.devUp", 80);
	private static final int PITCH = Integer.getInteger("sprezfarview.devPitch", 10);
	/**
	 * Seconds, compared against ticks at 20 a second, so 300 means 6000 ticks.
	 */
	private static final int LIMIT = Integer.getInteger("sprezfarview.devLimit", 300);
	/** 0 records nothing. */
	private static final int RECORD = Integer.getInteger("sprezfarview.devRecord", 0);
	/** Seconds from the world opening during which every tick is recorded. */
	private static final int RECORD_FAST = Integer.getInteger("sprezfarview.devRecordFast", 0);
	/** x,y,z to stand at, or null to rise from where the player is. */
	private static final String AT = System.getProperty("sprezfarview.devAt");
	/** Shots to take, devShotGap seconds apart, numbered after the first. */
	private static final int SHOTS = Math.max(1, Integer.getInteger("sprezfarview.devShots", 1));
	private static final int GAP = Integer.getInteger("sprezfarview.devShotGap", 30);

	/** Seconds of a full turn whose frame times are logged after the last shot; 0 measures nothing. */
	public static final int FRAMES = SHOT == null ? 0 : Integer.getInteger("sprezfarview.devFrames", 0);
	private static final int IDLE = Integer.getInteger("sprezfarview.devIdle", 20);

	private static int tick;
	private static int shotAt;
	private static int taken;
	private static long openNanos;
	private static boolean filledNoted;
	private static long panStart, lastFrame;
	private static float panYaw;
	private static final List<Long> FRAME_NANOS = new ArrayList<>();

	/** Called every frame: during the turn, records the frame time and turns the player. */
	public static void frame() {
		long now = System.nanoTime();
		// panStart is nonzero only while the turn runs; frames() sets it back to 0.
		if (panStart != 0) {
			// lastFrame is updated every frame, so even the turn's first frame yields a time.
			if (lastFrame != 0) FRAME_NANOS.add(now - lastFrame);
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null) {
				// The turn's share comes from wall time and is held at 1 once FRAMES seconds have
				// passed: with FRAMES = 10, 5 s in gives 180 degrees.
				float t = Math.min(1f, (now - panStart) / (FRAMES * 1e9f));
				mc.player.setYRot(panYaw + 360f * t);
				// Setting the previous yaw as well keeps the frame from being interpolated back
				// toward the old angle.
				mc.player.yRotO = mc.player.getYRot();
			}
		}
		lastFrame = now;
	}

	/** Seconds from the world opening until the view filled, or NaN while it is still filling. */
	private static double filled() {
		// Without another far view installed, this view's own fill time decides.
		if (OtherFarViews.installed() == null) return FarView.filledSeconds();
		try {
			Class<?> stats = Class.forName("dev.terraintool.compat.LodFeedStats");
			long sections = (Long) stats.getMethod("sections").invoke(null);
			long last = (Long) stats.getMethod("last").invoke(null);
			// Full only once at least one section has arrived and the feed has been quiet for IDLE
			// seconds.
			if (sections <= 0 || System.nanoTime() - last <= IDLE * 1_000_000_000L) return Double.NaN;
			// Clamped so that a last update before the world opened gives 0.
			return Math.max(0, last - openNanos) / 1e9;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any failure reads as still filling, so LIMIT ends the wait.
			return Double.NaN;
		}
	}

	/** Whether a dev run drives the client. */
	static boolean driving() { return SHOT != null; }

	private static Object answered;
	/** Gets past the screens that stand before the world opens: "proceed" on the mods' warnings, and
	 * yes on a confirmation, each screen answered once. */
	private static void pastQuestion(Minecraft mc) {
		Screen screen = mc.gui.screen();
		// Matched by class name and button text alone; answered keeps each screen from being
		// pressed twice.
		if (screen != null && screen != answered
				&& screen.getClass().getSimpleName().equals("LoadingErrorScreen")) {
			for (GuiEventListener child : screen.children()) {
				if (child instanceof Button b
						&& b.getMessage().getString().toLowerCase(Locale.ROOT).contains("proceed")) {
					answered = screen;
					LoggerFactory.getLogger("sprezfarview").info("Far view: dev run: past the mods' warnings");
					try {
						// The press handler is read from Button's own OnPress field and run
						// directly.
						for (Field f : Button.class.getDeclaredFields())
							if (f.getType() == Button.OnPress.class) {
								f.setAccessible(true);
								((Button.OnPress) f.get(b)).onPress(b);
							}
					} catch (ReflectiveOperationException e) {
						LoggerFactory.getLogger("sprezfarview").warn("Far view: dev run: couldn't proceed", e);
					}
					return;
				}
			}
		}
		if (screen == answered) return;
		if (!(screen instanceof BackupConfirmScreen)
				&& !(screen instanceof ConfirmScreen)) return;
		answered = screen;
		try {
			// Walks up the class chain, since the callback may sit in a superclass field; the
			// first listener or boolean callback found is answered.
			for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					f.setAccessible(true);
					if (f.get(screen) instanceof BackupConfirmScreen.Listener l) {
						LoggerFactory.getLogger("sprezfarview").info("Far view: dev run: past \"{}\"", screen.getTitle().getString());
						l.proceed(false, false);
						return;
					}
					if (f.get(screen) instanceof BooleanConsumer b) {
						LoggerFactory.getLogger("sprezfarview").info("Far view: dev run: past \"{}\"", screen.getTitle().getString());
						b.accept(true); // yes
						return;
					}
				}
		} catch (ReflectiveOperationException | RuntimeException e) {
			LoggerFactory.getLogger("sprezfarview").warn("Far view: dev run: couldn't answer {}", screen.getClass().getName(), e);
		}
	}

	private static void frames() {
		// Sorted so that percentiles can be read by index.
		long[] f = FRAME_NANOS.stream().mapToLong(Long::longValue).sorted().toArray();
		// The turn stops here even when no frame was timed.
		panStart = 0;
		if (f.length == 0) return;
		double mean = Arrays.stream(f).average().orElse(0) / 1e6, sd = 0;
		for (long n : f) sd += (n / 1e6 - mean) * (n / 1e6 - mean);
		// Population standard deviation over all frames.
		sd = Math.sqrt(sd / f.length);
		// Example, 1000 frames: p50 is f[500], p99 is f[990], and max is the last.
		LoggerFactory.getLogger("sprezfarview").info(String.format(
				"Far view: dev frames %d over %d s: mean %.2f ms, sd %.2f ms, p50 %.2f ms, p99 %.2f ms, max %.1f ms, %.0f fps",
				f.length, FRAMES, mean, sd, f[f.length / 2] / 1e6,
				f[Math.min(f.length - 1, (int) (f.length * 0.99))] / 1e6, f[f.length - 1] / 1e6, 1000 / mean));
	}

	static void register() {
		if (SHOT != null) FarEvents.CLIENT_TICK.add(FarDev::tick);
	}

	private static void tick(Minecraft mc) {
		// Before the world opens only the start-up questions are handled, and no tick is counted.
		if (mc.player == null) { pastQuestion(mc); return; }
		// Ticks under a menu aren't counted, so every delay below is in world ticks.
		if (mc.gui.screen() != null) { return; } // a menu stands over the world
		// The first counted tick marks the world's opening for all timings.
		if (++tick == 1) openNanos = System.nanoTime();
		// A fixed spot teleports at tick 2; rising from where the player stands waits until tick
		// 40.
		final int setup = AT != null ? 2 : 40;
		if (tick == setup) {
			if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			mc.player.connection.sendCommand("gamemode creative");
			// Hold the time and weather still, so the shots compare.
			mc.player.connection.sendCommand("gamerule advance_time false");
			mc.player.connection.sendCommand("gamerule advance_weather false");
			mc.player.connection.sendCommand("time set noon");
			mc.player.connection.sendCommand("weather clear");
			mc.player.connection.sendCommand(AT != null
					? String.format("tp @s %s -90 %d", AT.replace(',', ' '), PITCH)
					: String.format("tp @s ~ ~%d ~ -90 %d", UP, PITCH));
		}
		// Retried from setup + 2 to setup + 199 while the player may fly but isn't flying.
		if (tick >= setup + 2 && tick < setup + 200 && !mc.player.getAbilities().flying
				&& mc.player.getAbilities().mayfly) {
			mc.player.getAbilities().flying = true; // fly, so the player holds the height
			mc.player.onUpdateAbilities();
		}
		/* Milliseconds since the world opened: the recording takes every tick for the first devRecordFast
		 * seconds, then one in devRecord, until the first shot. */
		long ms = (System.nanoTime() - openNanos) / 1_000_000;
		int every = ms < RECORD_FAST * 1000L ? 1 : RECORD;
		// RECORD > 0 is tested first, so the modulo never divides by 0; with RECORD at 0 nothing
		// is recorded, even in the fast window. Recording stops at the first shot.
		if (RECORD > 0 && tick >= setup + 4 && ((tick - setup - 4) % every) == 0 && (shotAt == 0 || tick < shotAt)) {
			File dir = new File(new File(mc.gameDirectory, "screenshots"), SHOT);
			dir.mkdirs();
			// Nine-digit milliseconds keep the frames in order by name.
			Screenshot.grab(mc.gameDirectory, SHOT + "/" + String.format("%09d", ms) + ".png",
					mc.gameRenderer.mainRenderTarget(), 1, m -> {});
		}
		// Note once when the view is full: another far view's feed is seen whole only after its quiet
		// wait, so its own time is logged.
		double filled = filled();
		if (!filledNoted && !Double.isNaN(filled)) {
			filledNoted = true;
			LoggerFactory.getLogger("sprezfarview").info("Far view: dev record: whole at {} ms after the world opened",
					OtherFarViews.installed() == null ? ms : Math.round(filled * 1000));
		}
		// The first shot comes 60 ticks after the view fills, or after LIMIT seconds' worth of
		// ticks, and never before tick 60.
		if (shotAt == 0 && tick > 60 && (!Double.isNaN(filled) || tick > LIMIT * 20)) shotAt = tick + 60;
		// Shots fall GAP seconds apart: SHOTS = 3 and GAP = 30 shoot at shotAt, +600 and +1200,
		// named NAME, NAME-2 and NAME-3.
		if (shotAt != 0 && taken < SHOTS && tick == shotAt + taken * GAP * 20) {
			String name = taken == 0 ? SHOT : SHOT + "-" + (taken + 1);
			Screenshot.grab(mc.gameDirectory, name + ".png",
					mc.gameRenderer.mainRenderTarget(), 1, m -> {});
			// filled prints as NaN when the limit forced the shot.
			LoggerFactory.getLogger("sprezfarview").info("Far view: dev shot {} (filled in {} s; {})", name,
					String.format("%.1f", filled), OtherFarViews.installed() == null ? FarKeys.devStatus()
							: OtherFarViews.installed().name() + " drawing");
			taken++;
		}
		int lastShot = shotAt + (SHOTS - 1) * GAP * 20;
		// The turn starts 20 ticks after the last shot.
		if (FRAMES > 0 && shotAt != 0 && tick == lastShot + 20) {
			panYaw = mc.player.getYRot();
			panStart = System.nanoTime();
		}
		// Exits 40 ticks after the last shot, plus FRAMES seconds' worth of ticks for the turn:
		// FRAMES = 10 exits at lastShot + 240.
		if (shotAt != 0 && tick == lastShot + 40 + (FRAMES > 0 ? FRAMES * 20 : 0)) {
			if (FRAMES > 0) frames();
			mc.stop();
		}
	}
}
