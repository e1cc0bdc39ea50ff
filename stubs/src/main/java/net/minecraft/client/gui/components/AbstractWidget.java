/*
 * A press goes to onClick, and the drag and release go to the same widget while it is held. The
 * default look is a plain filled box, where the game's AbstractWidget leaves drawing abstract to
 * each subclass.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public abstract class AbstractWidget implements GuiEventListener, Renderable {
    private int x, y;
    protected int width, height;
    private Component message;
    private Tooltip tooltip;
    public boolean active = true;
    public boolean visible = true;
    /** Pressed on this widget and not yet let go. */
    private boolean held;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event) {
        // No click sound is played here, unlike the game's widgets.
        if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        held = true;
        onClick(event);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!held) return false;
        held = false;
        onRelease(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!held) return false;
        onDrag(event, dx, dy);
        return true;
    }

    public void onClick(MouseButtonEvent event) {}

    public void onRelease(MouseButtonEvent event) {}

    protected void onDrag(MouseButtonEvent event, double dx, double dy) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (visible) extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }

    /** A box with the message centred in it; greyer while inactive. */
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
        g.centeredText(font(), message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    protected static Font font() {
        return Minecraft.getInstance().font;
    }
}
