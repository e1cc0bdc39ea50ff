package net.neoforged.neoforgespi.language;

import java.util.List;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
@FunctionalInterface
public interface IModFileInfo {
    /** The mods declared in this file, in declaration order. */
    List<IModInfo> getMods();
}
