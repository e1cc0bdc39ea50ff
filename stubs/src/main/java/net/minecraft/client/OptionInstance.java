package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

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
    }

    /** One of a fixed list of values, stored through the codec. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public boolean accepts(T value) {
            return values.contains(value);
        }
    }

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
        return new OptionInstance<>(captionKey, tooltip,
                (caption, on) -> Component.literal(caption.getString() + ": " + (on ? "ON" : "OFF")),
                Objects::nonNull, initialValue, onValueUpdate);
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
}
