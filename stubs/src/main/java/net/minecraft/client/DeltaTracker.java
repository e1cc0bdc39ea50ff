package net.minecraft.client;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface DeltaTracker {
    /** How far this frame is past the last game tick, 0..1. With holdWhilePaused, a paused game
     *  gives the value it paused at. */
    float getGameTimeDeltaPartialTick(boolean holdWhilePaused);

    /** Set by the game loop each frame. */
    final class Timer implements DeltaTracker {
        private float partialTick, pausedAt;
        private boolean paused;

        public void set(float partialTick, boolean paused) {
            if (paused && !this.paused) pausedAt = this.partialTick;
            this.partialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean holdWhilePaused) {
            return holdWhilePaused && paused ? pausedAt : partialTick;
        }
    }
}
