package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Gui {
    /** The in-game overlay, which F1 hides. */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }

        public void toggle() { hidden = !hidden; }
    }

    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private Screen screen;
    /** The scaled window size screens are laid out in: an 854 x 480 window at scale 2. */
    private int width = 427, height = 240;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the current screen and opens the given one (null for none) at the window's size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) init(next);
    }

    private void init(Screen s) {
        s.init(minecraft, width, height);
        if (standin.game.ModLoader.get() != null) standin.game.ModLoader.get().screenInit(minecraft, s);
    }

    public int width() { return width; }

    public int height() { return height; }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) init(screen);
    }
}
