package net.cyrivio.farview;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The tuning hotkeys: one opens the tuner and one flips between the two slots;
 * they are ordinary keybinds, free to be rebound in the controls.
 */
public final class FarKeys {
    static final KeyMapping TUNE =
            new KeyMapping("key.sprezfarview.tuning", 296, KeyMapping.Category.MISC);
    static final KeyMapping FLIP =
            new KeyMapping("key.sprezfarview.flip", 297, KeyMapping.Category.MISC);

    private FarKeys() {
    }

    public static void register() {
        KeyMappingHelper.registerKeyMapping(TUNE);
        KeyMappingHelper.registerKeyMapping(FLIP);
        ClientTickEvents.END_CLIENT_TICK.register(FarKeys::tick);
    }

    /**
     * The dev harness's driver: opens and closes the tuner, flips or copies slots, and takes
     * {@code name=value} actions that move the camera or set a value.
     */
    public static void dev(String action) {
        var mc = Minecraft.getInstance();
        FarSettings s = FarSettings.get();
        switch (action) {
            case "open" -> mc.gui.setScreen(new FarTuningScreen());
            case "close" -> mc.gui.setScreen(null);
            case "flip" -> s.flip();
            case "copy" -> s.copyToOther();
            default -> {
                // Splits at the first '=' only. An action without '=' or with a non-integer value
                // throws before anything changes.
                String[] kv = action.split("=", 2);
                int value = Integer.parseInt(kv[1]);
                switch (kv[0]) {
                    // These actions need a player in a world.
                    case "pitch" -> mc.player.setXRot(value);
                    case "yaw" -> mc.player.setYRot(value);
                    case "up" -> mc.player.connection.sendCommand("tp @s ~ ~" + value + " ~");
                    case "y" -> mc.player.connection.sendCommand("tp @s ~ " + value + " ~");
                    case "fov" -> mc.options.fov().set(value);
                    case "east" -> mc.player.connection.sendCommand("tp @s ~" + value + " ~ ~");
                    default -> {
                        /* materialise the band, then set the chosen value and save */
                        s.customize(FarView.effectiveBand(s), s.trees());
                        // An unknown name throws here, after customize has already changed the
                        // settings but before they are saved.
                        switch (kv[0]) {
                            case "trees" -> s.treeBlocks = value;
                            case "band" -> s.bandBlocks = value;
                            case "coarse" -> s.coarseBlocks = value;
                            case "distance" -> s.distanceChunks = value;
                            default -> throw new IllegalArgumentException(action);
                        }
                        s.save();
                    }
                }
            }
        }
    }

    /** Whether the screen is the tuner. */
    public static boolean tuning(Screen screen) {
        return screen instanceof FarTuningScreen;
    }

    /** The active slot, its summary and the view's status, for the dev harness's log. */
    public static String devStatus() {
        return FarSettings.get().slot + " " + FarSettings.get().summary() + "; " + FarView.status();
    }

    private static void tick(Minecraft mc) {
        /* consume every click; the tuner opens only when no screen is up */
        while (TUNE.consumeClick()) if (mc.gui.screen() == null) mc.gui.setScreen(new FarTuningScreen());
        // Every queued press flips once, so two presses in one tick end on the starting slot.
        while (FLIP.consumeClick()) {
            FarSettings s = FarSettings.get();
            s.flip();
            // The slot still flips without a player; only the message is skipped.
            if (mc.player != null)
                mc.player.sendOverlayMessage(Component.literal("Far view " + s.slot + ": " + s.summary()));
        }
    }
}
