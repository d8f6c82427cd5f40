// Stand-in for Minecraft's DeltaTracker (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0f; }

        @Override
        public float getGameTimeDeltaTicks() { return 0f; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private final float msPerTick;

        public Timer(float ticksPerSecond, long currentMs) {
            this.msPerTick = 1000f / ticksPerSecond;
        }

        /**
         * The argument is read as elapsed ms and advanceGameTime is ignored; the game's Timer
         * takes the current time.
         */
        public int advanceTime(long elapsedMs, boolean advanceGameTime) {
            this.deltaTicks = elapsedMs / this.msPerTick;
            this.partialTick += this.deltaTicks;
            int ticks = (int) this.partialTick;
            this.partialTick -= ticks;
            return ticks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return this.partialTick; }

        @Override
        public float getGameTimeDeltaTicks() { return this.deltaTicks; }
    }
}
