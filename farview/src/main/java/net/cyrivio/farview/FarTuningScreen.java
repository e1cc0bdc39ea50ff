/*
 * Builds a tuning panel that does not pause the game, so the world keeps drawing behind it. init
 * lays out buttons and sliders from the current FarSettings slot. Buttons save at once through
 * keep. Slider changes are only stamped into dirtyNanos, and tick saves them a third of a second
 * later; releasing the slider, flipping slots or closing the panel saves them sooner. After each
 * change the widgets are rebuilt on the next tick, so their labels read fresh values.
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
 * The far view's tuning panel: buttons and sliders for the current slot over a world that keeps being
 * drawn, with the far view's progress shown below them.
 */
final class FarTuningScreen extends Screen {
    /**
     * Left edge of every widget, width of a full row, and vertical pitch between rows: a 20-pixel
     * widget plus a 2-pixel gap.
     */
    private static final int X = 8, W = 236, ROW = 22;

    /** nanoTime of the last change not yet saved; saved a third of a second after it, or at the close */
    private long dirtyNanos = -1;
    /** rebuild the widgets on the next tick, so they show the new values */
    private boolean rebuild;

    /** where the status lines start, under the widgets */
    private int statusY;

    FarTuningScreen() {
        super(Component.literal("Far view tuning"));
    }

    protected void init() {
        FarSettings s = FarSettings.get();
        // Two buttons share a row, each (236 - 4) / 2 = 116 wide, with the second starting at 8 +
        // 116 + 4 = 128; rows start at y 22, below the title drawn at y 8.
        int half = (W - 4) / 2, y = 22;

        addRenderableWidget(Button.builder(Component.literal("Far View: " + (s.enabled ? "On" : "Off")), b -> {
            s.enabled = !s.enabled;
            keep();
        }).bounds(X, y, half, 20).tooltip(Tooltip.create(
                Component.literal("The land past your render distance, out to the horizon. Singleplayer worlds.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Quality: " + FarSettings.name(s.preset)), b -> {
            FarSettings.Preset[] all = FarSettings.Preset.values();
            // Steps to the next preset in declaration order, wrapping from the last back to the
            // first.
            s.preset = all[(s.preset.ordinal() + 1) % all.length];
            keep();
        }).bounds(X + half + 4, y, half, 20).tooltip(Tooltip.create(
                Component.literal("Potato, Low, Medium, High, Ultra, or Custom (your own values). "
                        + "Moving a slider makes it Custom.")))
                .build());
        y += ROW;

        addRenderableWidget(new IntSlider(y, 256, 4096, 128, s::distance, v -> s.distanceChunks = v,
                v -> "Far distance: " + v + " chunks",
                "How far the far view reaches. Changing it lays the whole far view out again (the horizon takes the longest to fill)."));
        y += ROW;
        addRenderableWidget(new IntSlider(y, 0, 16384, 256, () -> FarView.effectiveBand(s), v -> s.bandBlocks = v,
                v -> "Full detail: " + (v == 0 ? "off" : v + " blocks"),
                "How far past your render distance the land is drawn in blocks, every tree and building as the game would: a block wide near you, wider farther out. The costliest part, but each doubling of it costs about one more ring."));
        y += ROW;
        addRenderableWidget(new IntSlider(y, 0, 2048, 64, s::coarse, v -> s.coarseBlocks = v,
                v -> "Finest for: " + v + " blocks",
                "How sharp the full detail is: how far past your render distance it is a block a column. Past it each ring is twice as far out and its columns twice as wide (2, 4, 8... blocks), so they stay a pixel or two across. More is sharper and costlier."));
        y += ROW;
        addRenderableWidget(new IntSlider(y, 0, 6144, 256, s::trees, v -> s.treeBlocks = v,
                v -> "Trees: " + (v == 0 ? "off" : v + " blocks"),
                "How far out trees stand as trees past the full detail; past them, forests are drawn as their canopy (the quicker, plainer far view)."));
        y += ROW;
        // The label reads sunShadows(), yet the click toggles the shadows field after customize,
        // so the slot turns Custom before the flag changes.
        addRenderableWidget(Button.builder(Component.literal("Shadows: " + (s.sunShadows() ? "On" : "Off")), b -> {
            s.customize(FarView.effectiveBand(s), s.trees());
            s.shadows = !s.shadows;
            keep();
        }).bounds(X, y, half, 20).tooltip(Tooltip.create(
                Component.literal("The sun's shadows on the far view without a shader pack (a pack lights it itself).")))
                .build());
        // Decides both the Copy target and which slot button is disabled: the slot in use cannot
        // be clicked, and only the other one flips.
        boolean onA = "A".equals(s.slot);
        addRenderableWidget(Button.builder(Component.literal("Copy to " + (onA ? "B" : "A")), b -> {
            s.copyToOther();
            say("Far view: " + s.slot + " copied to " + (onA ? "B" : "A"));
        }).bounds(X + half + 4, y, half, 20).tooltip(Tooltip.create(
                Component.literal("This slot's values into the other, to change one thing there and compare.")))
                .build());
        y += ROW;

        /* the slots: the one in use is greyed out, the other flips to it */
        Button slotA = addRenderableWidget(Button.builder(
                Component.literal(onA ? "Slot A (on)" : "Slot A"), b -> flip()).bounds(X, y, half, 20)
                .tooltip(Tooltip.create(Component.literal("F8 flips between A and B, here or in the game.")))
                .build());
        Button slotB = addRenderableWidget(Button.builder(
                Component.literal(onA ? "Slot B" : "Slot B (on)"), b -> flip()).bounds(X + half + 4, y, half, 20)
                .tooltip(Tooltip.create(Component.literal("F8 flips between A and B, here or in the game.")))
                .build());
        slotA.active = !onA;
        slotB.active = onA;
        y += ROW;

        addRenderableWidget(Button.builder(
                Component.literal("Vanilla worlds: " + (s.drawsVanilla() ? "On" : "Off")), b -> {
            // Inverts the effective value from drawsVanilla() rather than the stored field, so the
            // click always flips what the label showed.
            s.vanillaWorlds = !s.drawsVanilla();
            keep();
        }).bounds(X, y, W, 20).tooltip(Tooltip.create(
                Component.literal("Whether Far View also draws worlds made by the game's own generator. "
                        + "With SRTG installed it draws SRTG's worlds only, until you turn this on.")))
                .build());
        // The status block starts one row below the last widget plus 2 pixels; extractBackground
        // and extractRenderState both measure from this.
        statusY = y + ROW + 2;
    }

    /**
     * Saves now, cancels any timed save still pending, and asks tick to rebuild the widgets so the
     * labels show the new values.
     */
    private void keep() {
        FarSettings.get().save();
        dirtyNanos = -1;
        rebuild = true;
    }

    private void flip() {
        FarSettings s = FarSettings.get();
        // A pending slider change is saved before the flip, so it is written to the slot it was
        // made in.
        if (dirtyNanos >= 0) {
            s.save();
            dirtyNanos = -1;
        }
        s.flip();
        say("Far view " + s.slot + ": " + s.summary());
        rebuild = true;
    }

    private void say(String text) {
        // Overlay messages need a player; with none they are dropped.
        if (minecraft.player != null)
            minecraft.player.sendOverlayMessage(Component.literal(text));
    }

    @Override
    public void tick() {
        // The rebuild runs from tick and not from the click handler, so the widget list is
        // replaced outside the button's own callback.
        if (rebuild) {
            rebuild = false;
            rebuildWidgets();
        }
        // 330,000,000 ns is the third of a second; dirtyNanos is reset before saving, so each
        // change is saved once.
        if (dirtyNanos >= 0 && System.nanoTime() - dirtyNanos > 330_000_000L) {
            dirtyNanos = -1;
            FarSettings.get().save();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens the panel also closes it, through onClose, so a pending change is
        // saved.
        if (FarKeys.TUNE.matches(event)) {
            onClose();
            return true;
        }
        if (FarKeys.FLIP.matches(event)) {
            flip();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Saves a change still waiting for its delay before the screen goes.
        if (dirtyNanos >= 0)
            FarSettings.get().save();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Fills from (4, 4), 248 pixels wide (W plus a 4-pixel margin each side), down to 68 pixels
     * past statusY to hold the five status lines, clamped to 2 pixels above the screen's bottom.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        /* under the widgets and status lines: the world shows through, the rows stay readable */
        g.fill(4, 4, 4 + W + 8, Math.min(height - 2, statusY + 66 + 2), 0xA0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        FarSettings s = FarSettings.get();
        g.text(font, "Far view tuning, slot " + s.slot, X, 8, 0xFFFFFFFF);

        /* the far view's progress */
        FarView.Status status = FarView.status();
        int y = statusY;
        // When the far view is not running, one line gives the reason and the progress lines are
        // skipped.
        if (!status.running()) {
            line(g, y, !s.on() ? "Off"
                    : FarView.vanillaHeld() ? "Off in vanilla worlds (Vanilla worlds above)" : "Not drawing this world",
                    0xFFC0C0C0);
            return;
        }
        // Shows one of three states: the feature is off (band zero), tiles are still to come, or
        // it is whole, with the time it took.
        line(g, y, status.band() == 0 ? "Full detail: off"
                : status.bandMissing() > 0 ? "Full detail: " + status.bandMissing() + " tiles to come"
                : "Full detail: whole in " + seconds(status.bandSeconds()), 0xFFC8C8C8);
        y += 11;
        line(g, y, status.trees() == 0 ? "Trees: off"
                : status.treesMissing() > 0 ? "Trees: " + status.treesMissing() + " squares to come"
                : "Trees: whole in " + seconds(status.treesSeconds()), 0xFFC8C8C8);
        y += 11;
        line(g, y, "Far levels: " + status.levelsWhole() + " of " + status.levels()
                + (Double.isNaN(status.levelsSeconds()) ? "" : ", all in " + seconds(status.levelsSeconds())), 0xFFC8C8C8);
        y += 11;
        line(g, y, minecraft.getFps() + " fps", 0xFFC8C8C8);
        // A wider gap of 13 sets the key hint apart from the progress lines.
        y += 13;
        line(g, y, FarKeys.TUNE.getTranslatedKeyMessage().getString() + " closes, "
                + FarKeys.FLIP.getTranslatedKeyMessage().getString() + " flips A and B", 0xFFA0A0A0);
    }

    private void line(GuiGraphicsExtractor g, int y, String text, int colour) {
        // Text wider than W is cut to fit so it stays inside the panel.
        g.text(font, font.width(text) <= W ? text : font.plainSubstrByWidth(text, W), X, y, colour);
    }

    private static String seconds(double s) {
        // NaN, meaning no time yet, shows an ellipsis; Locale.ROOT keeps a dot as the decimal mark
        // whatever the user's locale.
        return Double.isNaN(s) ? "\u2026" : String.format(Locale.ROOT, "%.1f s", s);
    }

    /**
     * A slider over whole values in fixed steps. Moving it makes the slot Custom; the change is saved when
     * it is let go, or shortly after.
     */
    private final class IntSlider extends AbstractSliderButton {
        private final int min, max, step;
        private final IntConsumer set;
        private final IntFunction<String> label;
        private int current;

        IntSlider(int y, int min, int max, int step, IntSupplier get, IntConsumer set,
                  IntFunction<String> label, String tip) {
            super(X, y, W, 20, Component.empty(), 0);
            this.min = min;
            this.max = max;
            this.step = step;
            this.set = set;
            this.label = label;
            // A stored value outside the slider's range is clamped, and value is its 0 to 1
            // position, for example 2176 on 256 to 4096 giving (2176 - 256) / 3840 = 0.5.
            this.current = Math.clamp(get.getAsInt(), min, max);
            this.value = (current - min) / (double) (max - min);
            setTooltip(Tooltip.create(Component.literal(tip)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label.apply(current)));
        }

        @Override
        protected void applyValue() {
            // Snaps to the nearest step counted from min: a position of 0.52 on the distance
            // slider gives round(0.52 * 3840 / 128) = round(15.6) = 16, so 256 + 16 * 128 = 2304.
            int v = min + (int) Math.round(value * (max - min) / step) * step;
            // Drag events that stay on the same step change nothing and do not restart the save
            // delay.
            if (v == current)
                return;
            current = v;
            FarSettings s = FarSettings.get();
            // a moved slider makes the slot Custom
            s.customize(FarView.effectiveBand(s), s.trees());
            set.accept(v);
            // Only stamps the time; tick saves once the value has rested a third of a second, so a
            // drag does not save on every step.
            dirtyNanos = System.nanoTime();
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            super.onRelease(event);
            // Letting go saves at once and rebuilds the labels; a release with nothing pending
            // does neither.
            if (dirtyNanos >= 0)
                keep();
        }

    }
}
