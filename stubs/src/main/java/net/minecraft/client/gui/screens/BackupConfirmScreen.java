/*
 * Both proceed buttons pass false for eraseCache, since this stub has no erase-cache checkbox as
 * the game's screen can show. Its labels are fixed English text, not translated.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class BackupConfirmScreen extends Screen {
    /** Told whether to back the world up first, and whether to erase its cache. */
    @FunctionalInterface
    public interface Listener {
        void proceed(boolean backup, boolean eraseCache);
    }

    private final Runnable onCancel;
    protected final Listener listener;
    private final Component description;

    public BackupConfirmScreen(Runnable onCancel, Listener listener, Component title, Component description) {
        super(title);
        this.onCancel = onCancel;
        this.listener = listener;
        this.description = description;
    }

    @Override
    protected void init() {
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(Component.literal("Back up and load"), b -> listener.proceed(true, false))
                .bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Load"), b -> listener.proceed(false, false))
                .bounds(width / 2 + 5, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onCancel.run())
                .bounds(width / 2 - 75, y + 24, 150, 20).build());
    }

    @Override
    public void onClose() {
        onCancel.run();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, 50, 0xFFFFFFFF);
        g.centeredText(font, description, width / 2, 70, 0xFFFFFFFF);
    }
}
