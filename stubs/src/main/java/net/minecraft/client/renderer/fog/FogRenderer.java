package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class FogRenderer {
    /** Fog over the last chunk of the view, in blocks, and the clear air's haze from 512 to 1024 blocks. */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker deltaTracker, float partialTick,
            ClientLevel level) {
        FogData fog = new FogData();
        fog.renderDistanceEnd = renderDistance * 16f;
        fog.renderDistanceStart = Math.max(0f, fog.renderDistanceEnd - 16f);
        fog.environmentalStart = 512f;
        fog.environmentalEnd = 1024f;
        return fog;
    }
}
