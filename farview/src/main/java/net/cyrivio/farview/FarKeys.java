package net.cyrivio.farview;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Key bindings for the tuning screen and the slot flip, plus developer commands
 * that drive the same settings.
 */
public final class FarKeys {
    private FarKeys() {}

    /** Opens the tuning screen. */
    public static final KeyMapping TUNE = new KeyMapping(
            "key.sprezfarview.tuning", 296, KeyMapping.Category.MISC);
    /** Flips to the other slot. */
    public static final KeyMapping FLIP = new KeyMapping(
            "key.sprezfarview.flip", 297, KeyMapping.Category.MISC);

    /** Polls the keys on every client tick. */
    static void register() {
        FarEvents.CLIENT_TICK.add(FarKeys::tick);
    }

    /**
     * Runs one developer command: a named action (open, close, flip, copy) or
     * {@code key=value}.
     */
    public static void dev(String action) {
        Minecraft mc = Minecraft.getInstance();
        FarSettings s = FarSettings.get();
        switch (action) {
            case "open":
                mc.gui.setScreen(new FarTuningScreen());
                return;
            case "close":
                mc.gui.setScreen(null);
                return;
            case "flip":
                s.flip();
                return;
            case "copy":
                s.copyToOther();
                return;
            default:
                break;
        }
        // Splits on the first '=' only, so the value may itself contain '='. With no '=' there is
        // no kv[1] and the next line throws. A value that is not an integer throws
        // NumberFormatException.
        String[] kv = action.split("=", 2);
        int v = Integer.parseInt(kv[1]);
        switch (kv[0]) {
            // These keys act at once on the player, camera or options and return without saving.
            // They need mc.player to be non-null.
            case "pitch" -> { mc.player.setXRot(v); return; }
            case "yaw" -> { mc.player.setYRot(v); return; }
            case "up" -> { mc.player.connection.sendCommand("tp @s ~ ~" + v + " ~"); return; }
            case "y" -> { mc.player.connection.sendCommand("tp @s ~ " + v + " ~"); return; }
            case "fov" -> { mc.options.fov().set(v); return; }
            case "east" -> { mc.player.connection.sendCommand("tp @s ~" + v + " ~ ~"); return; }
        }
        // the remaining keys change one saved setting
        s.customize(FarView.effectiveBand(s), s.trees());
        // An unknown key throws here, after customize has already run, so save is skipped.
        switch (kv[0]) {
            case "trees" -> s.treeBlocks = v;
            case "band" -> s.bandBlocks = v;
            case "coarse" -> s.coarseBlocks = v;
            case "distance" -> s.distanceChunks = v;
            default -> throw new IllegalArgumentException(action);
        }
        s.save();
    }

    /** Whether the given screen is the tuning screen. */
    public static boolean tuning(Screen screen) {
        return screen instanceof FarTuningScreen;
    }

    /** One status line: the live slot, its summary, and the far view status. */
    public static String devStatus() {
        return FarSettings.get().slot + " " + FarSettings.get().summary() + "; " + FarView.status();
    }

    private static void tick(Minecraft mc) {
        // Drains every press queued since the last tick. The screen opens only when none is
        // showing, and further presses in the same tick do nothing.
        while (TUNE.consumeClick()) {
            if (mc.gui.screen() == null) mc.gui.setScreen(new FarTuningScreen());
        }
        // Each queued press flips once, so two presses in one tick end on the starting slot. The
        // overlay is shown only while a player exists.
        while (FLIP.consumeClick()) {
            FarSettings s = FarSettings.get();
            s.flip();
            if (mc.player != null)
                mc.player.sendOverlayMessage(Component.literal("Far view " + s.slot + ": " + s.summary()));
        }
    }
}
