package net.minecraftforge.fml;

import java.util.Objects;

import net.minecraftforge.forgespi.language.IModInfo;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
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
