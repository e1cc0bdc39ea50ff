package net.fabricmc.fabric.api.event.lifecycle.v1;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public class ServerTickEvents {
}
