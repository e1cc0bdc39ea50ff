package net.neoforged.neoforge.client.network;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public class ClientPacketDistributor {
}
