package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class OptionsList extends AbstractWidget {
    /** Height of a row, its gap included. */
    private static final int ROW = 25;

    /** A row: a header (no widgets), or one wide option's widget, or two side by side. */
    public record Row(Component header, List<AbstractWidget> widgets) {}

    private final List<Row> rows = new ArrayList<>();
    /** The widget a mouse button went down on, which gets the drag and the release. */
    private AbstractWidget pressed;

    /** A list across the screen's width, from top down to bottom. */
    public OptionsList(int width, int top, int bottom) {
        super(0, top, width, bottom - top, Component.empty());
    }

    private int nextY() {
        return getY() + 4 + rows.size() * ROW;
    }

    public void addHeader(Component header) {
        rows.add(new Row(header, List.of()));
    }

    public void addBig(OptionInstance<?> option) {
        rows.add(new Row(null, List.of(option.createButton(width / 2 - 155, nextY(), 310))));
    }

    /** Two options on one row; a null second leaves its half empty. */
    public void addSmall(OptionInstance<?> first, OptionInstance<?> second) {
        int y = nextY();
        List<AbstractWidget> widgets = new ArrayList<>();
        widgets.add(first.createButton(width / 2 - 155, y, 150));
        if (second != null) widgets.add(second.createButton(width / 2 + 5, y, 150));
        rows.add(new Row(null, List.copyOf(widgets)));
    }

    public List<Row> rows() {
        return Collections.unmodifiableList(rows);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event) {
        for (Row r : rows)
            for (AbstractWidget w : r.widgets())
                if (w.mouseClicked(event)) {
                    pressed = w;
                    return true;
                }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return pressed != null && pressed.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget was = pressed;
        pressed = null;
        return was != null && was.mouseReleased(event);
    }

    /** Headers centred on their row, then each row's widgets. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.header() != null) g.centeredText(font(), r.header(), width / 2, getY() + 4 + i * ROW + 6, 0xFFFFFFFF);
            for (AbstractWidget w : r.widgets()) w.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }
}
