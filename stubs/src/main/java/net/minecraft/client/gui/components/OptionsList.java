package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class OptionsList {
    /** A row: a header (options empty), or one wide option, or two side by side. */
    public record Row(Component header, List<OptionInstance<?>> options) {}

    private final List<Row> rows = new ArrayList<>();

    public void addHeader(Component header) {
        rows.add(new Row(header, List.of()));
    }

    public void addBig(OptionInstance<?> option) {
        rows.add(new Row(null, List.of(option)));
    }

    /** Two options on one row; a null second leaves its half empty. */
    public void addSmall(OptionInstance<?> first, OptionInstance<?> second) {
        rows.add(new Row(null, Arrays.stream(new OptionInstance<?>[]{first, second}).filter(Objects::nonNull).toList()));
    }

    public List<Row> rows() {
        return Collections.unmodifiableList(rows);
    }
}
