package net.neoforged.neoforge.network.registration;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public interface PayloadRegistrar {
}
