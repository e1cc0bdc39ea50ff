/*
 * Keeps each fill and text call as an Op in a list and ignores the font, where the game's class
 * draws them.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class GuiGraphicsExtractor {
    /** What a screen asked to draw this frame, in order. */
    public interface Op {}

    public record Fill(int x0, int y0, int x1, int y1, int color) implements Op {}

    public record Text(String text, int x, int y, int color) implements Op {}

    private final List<Op> ops = new ArrayList<>();

    public List<Op> ops() {
        return ops;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        ops.add(new Fill(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        ops.add(new Text(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }
}
