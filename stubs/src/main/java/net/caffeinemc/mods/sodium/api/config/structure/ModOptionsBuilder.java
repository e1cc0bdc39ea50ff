package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class ModOptionsBuilder {
    public final String modId;
    public String name;
    public final List<OptionPageBuilder> pages = new ArrayList<>();

    public ModOptionsBuilder(String modId) {
        this.modId = modId;
        this.name = modId;
    }

    public ModOptionsBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        this.pages.add(page);
        return this;
    }
}
