/*
 * Wraps its text with this stub's Font, where every character is 6 wide, so lines break elsewhere
 * than with the game's glyphs of differing widths.
 */
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;
    private List<String> lines;

    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, 0, 0, message);
        this.font = font;
        this.active = false;
        layOut();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        layOut();
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        layOut();
    }

    /** Wraps the text at maxWidth; the widget is as wide as its widest line. */
    private void layOut() {
        lines = font.split(getMessage().getString(), maxWidth);
        width = lines.stream().mapToInt(font::width).max().orElse(0);
        height = lines.size() * font.lineHeight;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < lines.size(); i++) {
            int y = getY() + i * font.lineHeight;
            if (centered) g.centeredText(font, lines.get(i), getX() + width / 2, y, 0xFFFFFFFF);
            else g.text(font, lines.get(i), getX(), y, 0xFFFFFFFF);
        }
    }
}
