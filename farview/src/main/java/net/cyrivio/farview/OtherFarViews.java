/*
 * Detects whether a competing far view mod is loaded and, if so, shows a notice screen once per
 * game run. register hooks both the title screen opening and world joins, and the static shown
 * flag lets whichever event fires first be the only one that opens the notice. Ids stored in
 * FarSettings.noticesDismissed suppress it entirely. text builds the message from which other mod
 * is present and whether "terraintool" is loaded, and NoticeScreen lays that text out above three
 * buttons and returns to the screen it replaced.
 */
package net.cyrivio.farview;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.slf4j.LoggerFactory;

/**
 * Another far view mod is installed, and only one can draw. Say so once, in its own screen, when the
 * title screen opens or a world is joined, until the player chooses not to see it again.
 */
final class OtherFarViews {

    private OtherFarViews() {
    }

    record Other(String id, String name) {
    }

    /**
     * Order matters: installed() returns the first entry whose id is loaded, so with both mods
     * present the first one listed is the one named.
     */
    private static final Other[] OTHERS = {
            new Other("distanthorizons", "Distant Horizons"),
            new Other("voxy", "Voxy")
    };

    /**
     * Static, so it spans the whole game run rather than one world: after the notice appears once,
     * it stays hidden until restart even if it was never dismissed.
     */
    private static boolean shown;

    static Other installed() {
        for (Other o : OTHERS) {
            if (FarPlatform.get().loaded(o.id())) {
                return o;
            }
        }
        return null;
    }

    static void register(Other other) {
        // When this is true neither listener is added, so nothing at all happens for this mod.
        boolean standDown = FarSettings.get().noticesDismissed.contains(other.id()) || FarDev.driving();
        if (standDown) {
            return;
        }
        // Whichever comes first: the title screen or joining a world.
        FarEvents.SCREEN_OPENED.add(screen -> {
            if (screen instanceof TitleScreen) {
                // The title screen becomes the notice's back screen, so closing the notice returns
                // to it.
                show(Minecraft.getInstance(), screen, other);
            }
        });
        // A join has no screen to return to, so back is null here.
        FarEvents.CLIENT_JOIN.add(mc -> show(mc, null, other));
    }

    private static void show(Minecraft mc, Screen back, Other other) {
        // The listeners stay registered after the first call, so later title screens and joins
        // land here and stop on shown.
        boolean standDown = shown || FarSettings.get().noticesDismissed.contains(other.id());
        if (standDown) {
            return;
        }
        shown = true;
        mc.execute(() -> mc.gui.setScreen(new NoticeScreen(back, other)));
    }

    static String text(Other other) {
        // Picks the SRTG wording for both the opening sentence and the reason.
        boolean srtg = FarPlatform.get().loaded("terraintool");
        String n = other.name();
        String opener = srtg
                ? "SRTG comes with its own far view, Sprez's Far View. It"
                : "Sprez's Far View";
        String what = opener + " stays off while " + n + " is installed, and " + n
                + " draws the far land instead.";
        // Any id other than "voxy" gets the Distant Horizons reasons, so four texts are chosen by
        // the id and by srtg.
        String why = other.id().equals("voxy")
                ? (srtg
                ? "Voxy draws only land whose chunks have already been made, so new land stays empty until you"
                        + " explore it or pre-generate it. In an SRTG world, pre-generating 256\u00a0chunks (4\u00a0km)"
                        + " round the spawn for Voxy took 12\u00a0minutes. Sprez's Far View draws land nobody has"
                        + " visited straight from the world's generator: 16\u00a0km in 14\u00a0seconds, with nothing kept"
                        + " on disk."
                : "Voxy draws only land whose chunks have already been made, so new land stays empty until you"
                        + " explore it or pre-generate it. Sprez's Far View draws land nobody has visited"
                        + " straight from the world's generator: a 16\u00a0km view of a vanilla world in about 40"
                        + "\u00a0seconds, with nothing kept on disk.")
                : (srtg
                ? "In an SRTG world Sprez's Far View fills the view 55 times faster: 16\u00a0km in 14\u00a0seconds, where"
                        + " Distant Horizons took 13\u00a0minutes. It draws real blocks out to 4.6\u00a0km at the same"
                        + " frame rate, fades smoothly between levels of detail, and keeps nothing on disk."
                : "Sprez's Far View draws the far land straight from the world's generator: a 16\u00a0km view of a"
                        + " vanilla world in about 40\u00a0seconds, real blocks out to 4.6\u00a0km at the same frame rate"
                        + " as Distant Horizons, and nothing kept on disk.");
        // Paragraphs are split by blank lines, and the MultiLineTextWidget in init wraps each one
        // to the chosen width.
        return what + "\n\n" + why
                + "\n\nSprez's Far View only draws worlds you play in singleplayer, so if you also"
                + " play on servers, keep " + n + " for those.\n\n"
                + "To use Sprez's Far View, remove " + n
                + " from your mods folder (or turn it off in your launcher) and restart the game.";
    }

    /** The notice, in its own screen. */
    static final class NoticeScreen extends Screen {

        private static final int WIDTH = 340;

        private final Screen back;
        private final Other other;
        private int titleY;

        NoticeScreen(Screen back, Other other) {
            super(Component.literal(other.name() + " is installed"));
            this.back = back;
            this.other = other;
        }

        @Override
        protected void init() {
            // Capped at WIDTH and otherwise 40 less than the screen, a 20 px margin per side: a
            // 300 px wide screen gives w = 260.
            int w = Math.min(WIDTH, width - 40);
            MultiLineTextWidget words = new MultiLineTextWidget(Component.literal(text(other)), font)
                    .setMaxWidth(w).setCentered(true);
            // Two button rows: 20 px for the first, plus 24 for the 4 px gap and the second row.
            int buttons = 20 + 24;
            // Title 18, text, a 16 gap, then buttons; text 90 high gives 168, so on a 240 high
            // screen top = 36. Taller blocks are pinned 12 px from the top instead of going
            // negative.
            int block = 18 + words.getHeight() + 16 + buttons;
            int top = Math.max(12, (height - block) / 2);
            words.setPosition((width - words.getWidth()) / 2, top + 18);
            addRenderableWidget(words);

            int y = top + 18 + words.getHeight() + 16;
            // Two buttons share w with a 4 px gap: w = 340 gives 168 each, the second at x + 172.
            int half = (w - 4) / 2;
            int x = (width - w) / 2;
            addRenderableWidget(Button.builder(Component.literal("Open mods folder"), b -> openMods())
                    .bounds(x, y, half, 20).build());
            addRenderableWidget(Button.builder(Component.literal("OK"), b -> onClose())
                    .bounds(x + half + 4, y, half, 20).build());
            // The id is added only when absent, so repeated clicks never duplicate it, and saving
            // keeps register from hooking anything on later runs.
            addRenderableWidget(Button.builder(Component.literal("Don't show this again"), b -> {
                FarSettings s = FarSettings.get();
                if (!s.noticesDismissed.contains(other.id())) {
                    s.noticesDismissed.add(other.id());
                }
                s.save();
                onClose();
            }).bounds(x, y + 24, w, 20).build());
            // Kept for extractRenderState, which draws the title here, 18 px above the text.
            titleY = top;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
            super.extractRenderState(g, mx, my, pt);
            g.centeredText(font, title, width / 2, titleY, 0xFFFFFFFF);
        }

        @Override
        public void onClose() {
            // On the join path back is null, which leaves the game with no screen open.
            minecraft.gui.setScreen(back);
        }

        private static void openMods() {
            Path mods = FarPlatform.get().gameDir().resolve("mods");
            // Linux and every other platform that is neither Windows nor macOS fall back to
            // xdg-open.
            String[] command = switch (Util.getPlatform()) {
                case WINDOWS -> new String[]{"explorer.exe", mods.toString()};
                case OSX -> new String[]{"open", mods.toString()};
                default -> new String[]{"xdg-open", mods.toString()};
            };
            try {
                // start() does not wait for the opener, and a launch failure is only logged, so
                // the button then does nothing visible.
                new ProcessBuilder(command).start();
            } catch (IOException e) {
                LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't open {}", mods, e);
            }
        }
    }
}
