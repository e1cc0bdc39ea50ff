package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** Where the handle sits, 0 at the left end to 1 at the right. */
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Where the handle sits now. */
    public double value() {
        return value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    /** The handle is 8 wide, so its centre runs from x + 4 to x + width - 4. */
    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    protected void setValue(double to) {
        double old = value;
        value = Math.clamp(to, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF2F2F2F);
        int hx = getX() + (int) (value * (width - 8));
        g.fill(hx, getY(), hx + 8, getY() + height, active ? 0xFFA0A0A0 : 0xFF606060);
        g.centeredText(font(), getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }
}
