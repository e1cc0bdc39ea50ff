package net.caffeinemc.mods.sodium.client.render;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class SodiumWorldRenderer {
}
