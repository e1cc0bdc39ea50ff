package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public abstract class Screen {
    /** GLFW's code for the escape key. */
    private static final int ESCAPE = 256;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    /** The child a mouse button went down on, which gets the drag and the release. */
    private GuiEventListener dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens (or resizes) the screen: lays its widgets out afresh for this size. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        dragging = null;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public List<Renderable> renderables() {
        return Collections.unmodifiableList(renderables);
    }

    public void tick() {}

    /** Called when another screen (or none) replaces this one. */
    public void removed() {}

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        for (GuiEventListener child : children)
            if (child.keyPressed(event)) return true;
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        for (GuiEventListener child : children)
            if (child.mouseClicked(event)) {
                dragging = child;
                return true;
            }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(event, dx, dy);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        GuiEventListener was = dragging;
        dragging = null;
        return was != null && was.mouseReleased(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Whether the game pauses under the screen (singleplayer). */
    public boolean isPauseScreen() {
        return true;
    }

    /** Dims the world behind the screen. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x80000000);
    }

    /** The background, the widgets, then the tooltip of the widget under the mouse. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.extractRenderState(g, mouseX, mouseY, partialTick);
        for (GuiEventListener child : children)
            if (child instanceof AbstractWidget w && w.getTooltip() != null && w.isMouseOver(mouseX, mouseY)) {
                g.text(font, w.getTooltip().message(), mouseX + 12, mouseY - 12, 0xFFFFFFFF);
                break;
            }
    }
}
