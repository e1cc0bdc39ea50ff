package net.neoforged.fml;

import java.util.Objects;

import net.neoforged.neoforgespi.language.IModInfo;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) {
        this.info = Objects.requireNonNull(info, "info");
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }
}
