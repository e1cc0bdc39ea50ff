package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Font {
    public final int lineHeight = 9;

    /** Width in pixels; every character advances 6 (glyph 5 plus 1 of spacing). */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / 6));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Breaks text into lines of at most maxWidth, at spaces where it can and at each newline. */
    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(line);
                // A word wider than the line is cut into pieces.
                while (width(word) > maxWidth && maxWidth >= 6) {
                    String part = plainSubstrByWidth(word, maxWidth);
                    lines.add(part);
                    word = word.substring(part.length());
                }
                line = word;
            }
            lines.add(line);
        }
        return lines;
    }
}
