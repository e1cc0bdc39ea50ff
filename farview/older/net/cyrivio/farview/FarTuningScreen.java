/*
 * Builds a settings screen of buttons and stepped sliders over the shared FarSettings instance,
 * then draws a block of status lines below them. Button handlers change a setting and call keep,
 * which saves at once and sets a flag so that tick rebuilds the widgets with fresh labels. A
 * slider move only stamps dirtyNanos; tick saves once the slider has been still for 0.33 s, and
 * release, flip and close save any pending change sooner. init places each row ROW pixels below
 * the last and records statusY, which both the background fill and the status lines use.
 */
package net.cyrivio.farview;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One screen for the far view's settings: on or off, quality, the distances, shadows, and two slots A and B to compare.
 * It pauses nothing.
 *
 * <p>Moving a distance or flipping shadows makes the quality read Custom. Button presses are saved at once; slider moves
 * shortly after they stop, or on release.</p>
 */
final class FarTuningScreen extends Screen {

    /**
     * Left edge, full width and row pitch of the layout; W is also the widest a status line may be
     * drawn in line.
     */
    private static final int X = 8;
    private static final int W = 236;
    private static final int ROW = 22;

    /**
     * Time of the last unsaved slider change, or -1 when nothing is pending; tick, flip, onClose
     * and onRelease each test it with >= 0.
     */
    private long dirtyNanos = -1;
    /**
     * Set by keep and flip and acted on in tick, so the widget list is rebuilt after the click
     * handler that changed it has returned.
     */
    private boolean rebuild;
    /**
     * Top of the status lines, set at the end of init two pixels below the row after the slot
     * buttons.
     */
    private int statusY;

    FarTuningScreen() { super(Component.literal("Far view tuning")); }

    @Override
    protected void init() {
        FarSettings s = FarSettings.get();
        // Two buttons share a row with a 4-pixel gap: (236 - 4) / 2 = 116 pixels each, the second
        // starting at X + 120.
        int half = (W - 4) / 2;
        int y = 22;
        addRenderableWidget(Button.builder(Component.literal("Far View: " + (s.enabled ? "On" : "Off")), b -> {
            s.enabled = !s.enabled;
            keep();
        }).bounds(X, y, half, 20)
            .tooltip(Tooltip.create(Component.literal("The land past your render distance, out to the horizon. Singleplayer worlds.")))
            .build());
        addRenderableWidget(Button.builder(Component.literal("Quality: " + FarSettings.name(s.preset)), b -> {
            var all = FarSettings.Preset.values();
            // Steps through the presets in declaration order, wrapping from the last back to the
            // first.
            s.preset = all[(s.preset.ordinal() + 1) % all.length];
            keep();
        }).bounds(X + half + 4, y, half, 20)
            .tooltip(Tooltip.create(Component.literal("Potato, Low, Medium, High, Ultra, or Custom (your own values). "
                + "Moving a slider makes it Custom.")))
            .build());
        y += ROW;
        // Arguments are min, max and step: 256 to 4096 chunks in steps of 128 gives 30 steps, and
        // each range here divides evenly by its step, so max can be reached.
        addRenderableWidget(new IntSlider(y, 256, 4096, 128, s::distance, v -> s.distanceChunks = v,
            v -> "Far distance: " + v + " chunks",
            "How far the far view reaches. Changing it lays the whole far view out again (the horizon takes the longest to fill)."));
        y += ROW;
        // Starts from FarView.effectiveBand(s) rather than the stored bandBlocks, while a move
        // writes bandBlocks.
        addRenderableWidget(new IntSlider(y, 0, 16384, 256, () -> FarView.effectiveBand(s), v -> s.bandBlocks = v,
            v -> "Full detail: " + (v == 0 ? "off" : v + " blocks"),
            "How far past your render distance the land is drawn in blocks, every tree and building as the game would: "
                + "a block wide near you, wider farther out. The costliest part, but each doubling of it costs about one more ring."));
        y += ROW;
        addRenderableWidget(new IntSlider(y, 0, 2048, 64, s::coarse, v -> s.coarseBlocks = v,
            v -> "Finest for: " + v + " blocks",
            "How sharp the full detail is: how far past your render distance it is a block a column. Past it each ring is "
                + "twice as far out and its columns twice as wide (2, 4, 8... blocks), so they stay a pixel or two across. "
                + "More is sharper and costlier."));
        y += ROW;
        addRenderableWidget(new IntSlider(y, 0, 6144, 256, s::trees, v -> s.treeBlocks = v,
            v -> "Trees: " + (v == 0 ? "off" : v + " blocks"),
            "How far out trees stand as trees past the full detail; past them, forests are drawn as their canopy "
                + "(the quicker, plainer far view)."));
        y += ROW;
        // The label reads s.sunShadows(), while the handler toggles the plain shadows field.
        addRenderableWidget(Button.builder(Component.literal("Shadows: " + (s.sunShadows() ? "On" : "Off")), b -> {
            // Keep the current values as Custom before changing shadows.
            s.customize(FarView.effectiveBand(s), s.trees());
            s.shadows = !s.shadows;
            keep();
        }).bounds(X, y, half, 20)
            .tooltip(Tooltip.create(Component.literal("The sun's shadows on the far view without a shader pack "
                + "(a pack lights it itself).")))
            .build());
        // Captured once per init, so the Copy label and which slot button is enabled only change
        // when the widgets are rebuilt.
        boolean onA = "A".equals(s.slot);
        addRenderableWidget(Button.builder(Component.literal("Copy to " + (onA ? "B" : "A")), b -> {
            s.copyToOther();
            say("Far view: " + s.slot + " copied to " + (onA ? "B" : "A"));
        }).bounds(X + half + 4, y, half, 20)
            .tooltip(Tooltip.create(Component.literal("This slot's values into the other, to change one thing there and compare.")))
            .build());
        y += ROW;
        Button slotA = addRenderableWidget(Button.builder(Component.literal(onA ? "Slot A (on)" : "Slot A"), b -> flip())
            .bounds(X, y, half, 20)
            .tooltip(Tooltip.create(Component.literal("F8 flips between A and B, here or in the game.")))
            .build());
        Button slotB = addRenderableWidget(Button.builder(Component.literal(onA ? "Slot B" : "Slot B (on)"), b -> flip())
            .bounds(X + half + 4, y, half, 20)
            .tooltip(Tooltip.create(Component.literal("F8 flips between A and B, here or in the game.")))
            .build());
        // Only the slot not in use can be clicked; both buttons call flip, which toggles between
        // the two.
        slotA.active = !onA;
        slotB.active = onA;
        statusY = y + ROW + 2;
    }

    /** Saves now, and rebuilds the widgets on the next tick so the buttons show the new values. */
    private void keep() {
        FarSettings.get().save();
        dirtyNanos = -1;
        rebuild = true;
    }

    /**
     * Called by both slot buttons and the FLIP key; it shows the new slot's summary in the overlay
     * and schedules a rebuild so the labels and enabled slot button follow the slot.
     */
    private void flip() {
        FarSettings s = FarSettings.get();
        if (dirtyNanos >= 0) {
            s.save(); // a slot's values are written before they are left
            dirtyNanos = -1;
        }
        s.flip();
        say("Far view " + s.slot + ": " + s.summary());
        rebuild = true;
    }

    private void say(String text) {
        // Without a player the message is dropped.
        if (minecraft.player != null) minecraft.player.sendOverlayMessage(Component.literal(text));
    }

    @Override
    public void tick() {
        if (rebuild) {
            rebuild = false;
            rebuildWidgets();
        }
        // 330_000_000 ns is 0.33 s; a drag restamps dirtyNanos on each stepped change, so this
        // saves once the value has stood still that long.
        if (dirtyNanos >= 0 && System.nanoTime() - dirtyNanos > 330_000_000L) {
            dirtyNanos = -1;
            FarSettings.get().save();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Closing goes through onClose, so a pending slider change is still saved.
        if (FarKeys.TUNE.matches(e)) {
            onClose();
            return true;
        }
        if (FarKeys.FLIP.matches(e)) {
            flip();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Saves only if a slider change has not been written yet.
        if (dirtyNanos >= 0) FarSettings.get().save();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Spans from the title down past six 11-pixel status rows: with rows at y = 22, 44 … 132,
        // statusY is 156 and the fill ends at 156 + 66 + 2 = 224, or at height - 2 on a shorter
        // window.
        g.fill(X - 4, 4, X + W + 4, Math.min(height - 2, statusY + 6 * 11 + 2), 0xA0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        FarSettings s = FarSettings.get();
        g.text(font, "Far view tuning, slot " + s.slot, X, 8, 0xFFFFFFFF);
        FarView.Status st = FarView.status();
        int y = statusY;
        // When the far view is not running only this one line is drawn, without the key hint.
        if (!st.running()) {
            line(g, y, s.on() ? "Not running here (singleplayer worlds only)" : "Off", 0xFFC0C0C0);
            return;
        }
        // Each status line shows, in this order of preference, off, what is still to come, or the
        // time it took to complete; seconds renders NaN as an ellipsis.
        line(g, y, st.band() == 0 ? "Full detail: off"
            : st.bandMissing() > 0 ? "Full detail: " + st.bandMissing() + " tiles to come"
            : "Full detail: whole in " + seconds(st.bandSeconds()), 0xFFC8C8C8);
        y += 11;
        line(g, y, st.trees() == 0 ? "Trees: off"
            : st.treesMissing() > 0 ? "Trees: " + st.treesMissing() + " squares to come"
            : "Trees: whole in " + seconds(st.treesSeconds()), 0xFFC8C8C8);
        y += 11;
        line(g, y, "Far levels: " + st.levelsWhole() + " of " + st.levels()
            + (Double.isNaN(st.levelsSeconds()) ? "" : ", all in " + seconds(st.levelsSeconds())), 0xFFC8C8C8);
        y += 11;
        line(g, y, minecraft.getFps() + " fps", 0xFFC8C8C8);
        y += 11 + 2;
        line(g, y, FarKeys.TUNE.getTranslatedKeyMessage().getString() + " closes, "
            + FarKeys.FLIP.getTranslatedKeyMessage().getString() + " flips A and B", 0xFFA0A0A0);
    }

    private void line(GuiGraphicsExtractor g, int y, String s, int colour) {
        // A string wider than W pixels is cut to what fits in W.
        g.text(font, font.width(s) <= W ? s : font.plainSubstrByWidth(s, W), X, y, colour);
    }

    private static String seconds(double s) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the player's locale.
        return Double.isNaN(s) ? "…" : String.format(Locale.ROOT, "%.1f s", s);
    }

    /** A slider over ints in steps, read from and written to the settings. */
    private final class IntSlider extends AbstractSliderButton {
        /**
         * current is the stepped int shown and stored, while the inherited value is the knob
         * position from 0 to 1.
         */
        private final int min, max, step;
        private final IntConsumer set;
        private final IntFunction<String> label;
        private int current;

        IntSlider(int y, int min, int max, int step, IntSupplier get, IntConsumer set, IntFunction<String> label, String tip) {
            super(X, y, W, 20, Component.empty(), 0);
            this.min = min;
            this.max = max;
            this.step = step;
            this.set = set;
            this.label = label;
            // The stored setting is clamped into range before the knob position is derived from
            // it.
            this.current = Math.clamp(get.getAsInt(), min, max);
            // Maps the int to a knob position: a distance of 1024 gives (1024 - 256) / 3840 = 0.2.
            this.value = (double) (current - min) / (max - min);
            setTooltip(Tooltip.create(Component.literal(tip)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label.apply(current)));
        }

        @Override
        protected void applyValue() {
            // Snaps the knob to the nearest step: a position of 0.21 on the distance slider gives
            // 0.21 * 3840 / 128 = 6.3, rounded to 6, so 256 + 6 * 128 = 1024.
            int v = min + (int) Math.round(value * (max - min) / step) * step;
            // A drag within the same step neither switches the preset to Custom nor restamps the
            // save timer.
            if (v == current) return;
            current = v;
            // Moving a slider makes the quality Custom.
            FarSettings s = FarSettings.get();
            // customize runs before set.accept, so the current effective band and trees are taken
            // over first and this slider's value is written after.
            s.customize(FarView.effectiveBand(s), s.trees());
            set.accept(v);
            dirtyNanos = System.nanoTime();
        }

        @Override
        public void onRelease(MouseButtonEvent e) {
            super.onRelease(e);
            // A release saves and rebuilds only when the drag actually changed a value.
            if (dirtyNanos >= 0) keep();
        }
    }
}
