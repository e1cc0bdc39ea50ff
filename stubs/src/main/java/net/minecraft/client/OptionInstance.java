package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class OptionInstance<T> {
    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take. */
    @FunctionalInterface
    public interface ValueSet<T> {
        boolean accepts(T value);

        /** The value a press of the option's button moves on to; null where a press does not step. */
        default T next(T value) {
            return null;
        }
    }

    /** One of a fixed list of values, stored through the codec; a press steps to the next, the last to the first. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public boolean accepts(T value) {
            return values.contains(value);
        }

        @Override
        public T next(T value) {
            return values.get((values.indexOf(value) + 1) % values.size());
        }
    }

    /** Whole numbers from min to max, both in, set with a slider. */
    public record IntRange(int min, int max) implements ValueSet<Integer> {
        @Override
        public boolean accepts(Integer value) {
            return value != null && value >= min && value <= max;
        }
    }

    /** On and off; a press turns it over. */
    private static final ValueSet<Boolean> BOOLEAN_VALUES = new ValueSet<>() {
        @Override
        public boolean accepts(Boolean value) {
            return value != null;
        }

        @Override
        public Boolean next(Boolean value) {
            return !value;
        }
    };

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
                                                        boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip, (caption, on) -> Component.literal(on ? "ON" : "OFF"),
                BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component text) {
        Tooltip shown = Tooltip.create(text);
        return value -> shown;
    }

    public T get() {
        return value;
    }

    /** Takes a value the option accepts, telling the listener when it changed. */
    public void set(T value) {
        if (!values.accepts(value) || Objects.equals(this.value, value)) return;
        this.value = value;
        onValueUpdate.accept(value);
    }

    public Component caption() {
        return caption;
    }

    public ValueSet<T> values() {
        return values;
    }

    /** The label a button for this option shows. */
    public Component message() {
        return toString.toString(caption, value);
    }

    public Tooltip tooltip() {
        return tooltip.apply(value);
    }

    /**
     * The widget for this option in an options list: a slider over a whole-number range; a button that
     * steps through the values, labelled "caption: value"; else a button that only shows the value.
     */
    @SuppressWarnings("unchecked")
    public AbstractWidget createButton(int x, int y, int width) {
        if (values instanceof IntRange r) return new RangeSlider(x, y, width, (OptionInstance<Integer>) this, r);
        T step = values.next(value);
        Button b = Button.builder(step == null ? message() : label(), pressed -> {
            set(values.next(value));
            pressed.setMessage(label());
            pressed.setTooltip(tooltip());
        }).bounds(x, y, width, 20).tooltip(tooltip()).build();
        b.active = step != null;
        return b;
    }

    private Component label() {
        return Component.literal(caption.getString() + ": " + message().getString());
    }

    /** A slider over an int option: each move sets the nearest whole value. */
    private static final class RangeSlider extends AbstractSliderButton {
        private final OptionInstance<Integer> option;
        private final IntRange range;

        RangeSlider(int x, int y, int width, OptionInstance<Integer> option, IntRange range) {
            super(x, y, width, 20, option.message(), (option.get() - range.min()) / (double) (range.max() - range.min()));
            this.option = option;
            this.range = range;
            setTooltip(option.tooltip());
        }

        @Override
        protected void updateMessage() {
            setMessage(option.message());
        }

        @Override
        protected void applyValue() {
            option.set(range.min() + (int) Math.round(value * (range.max() - range.min())));
        }
    }
}
