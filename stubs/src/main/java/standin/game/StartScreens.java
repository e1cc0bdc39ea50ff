// Part of the stand-in game: what opens as the game starts.
package standin.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import standin.launch.Start;

/**
 * The start options: {@code --world NAME} joins that singleplayer world at once (as the game's quick play does);
 * {@code --before error,confirm,backup} stands those screens first, each leading to the next: the loading-error
 * screen a loader shows when mods loaded with warnings ("Proceed"), the confirm screen of a world with experimental
 * settings ("Yes"), the backup screen of a world last played in an older version ("Load", or "Back up and load").
 * Turning any of them down goes to the title screen.
 */
final class StartScreens {
    private StartScreens() {}

    static void open(Client client, String[] args) {
        Minecraft mc = client.mc;
        String world = Start.option(args, "--world", null), before = Start.option(args, "--before", "");
        if (world == null && before.isEmpty()) return;
        Runnable title = () -> mc.gui.setScreen(new TitleScreen());
        Runnable next = world == null ? title : () -> mc.execute(() -> {
            try {
                System.out.println("game: " + client.join(world));
            } catch (Exception e) {
                System.out.println("game: couldn't open " + world + ": " + e);
            }
        });
        List<String> screens = before.isEmpty() ? List.of() : List.of(before.split(","));
        for (int i = screens.size() - 1; i >= 0; i--) {
            Runnable then = next;
            next = switch (screens.get(i)) {
                case "error" -> () -> mc.gui.setScreen(new LoadingErrorScreen(then));
                case "confirm" -> () -> mc.gui.setScreen(new ConfirmScreen(yes -> (yes ? then : title).run(),
                        Component.literal("Experimental settings"),
                        Component.literal("This world uses experimental settings that could stop working at any time.")));
                case "backup" -> () -> mc.gui.setScreen(new BackupConfirmScreen(title, (backup, eraseCache) -> {
                    if (backup && world != null) backUp(mc, world);
                    then.run();
                }, Component.literal("This world was last played in an older version"),
                        Component.literal("Loading it here could corrupt it. Back it up first?")));
                default -> throw new IllegalArgumentException("--before takes error, confirm, backup: " + screens.get(i));
            };
        }
        next.run();
    }

    /** Copies the world's folder to backups/NAME-MILLIS. */
    private static void backUp(Minecraft mc, String world) {
        Path from = mc.gameDirectory.toPath().resolve("saves").resolve(world);
        Path to = mc.gameDirectory.toPath().resolve("backups").resolve(world + "-" + System.currentTimeMillis());
        if (!Files.exists(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            Files.createDirectories(to.getParent());
            for (Path p : (Iterable<Path>) all::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()));
            System.out.println("game: backed " + world + " up to " + mc.gameDirectory.toPath().relativize(to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What a loader shows when mods loaded with warnings: the warnings, and a button to go on. */
    static final class LoadingErrorScreen extends Screen {
        private final Runnable proceed;

        LoadingErrorScreen(Runnable proceed) {
            super(Component.literal("Mods loaded with warnings"));
            this.proceed = proceed;
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(Component.literal("Proceed"), b -> proceed.run())
                    .bounds(width / 2 - 75, height - 30, 150, 20).build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            g.centeredText(font, title, width / 2, 50, 0xFFFFFFFF);
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return false;
        }
    }
}
