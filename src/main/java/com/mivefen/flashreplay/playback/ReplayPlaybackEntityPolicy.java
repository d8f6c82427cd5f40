package com.mivefen.flashreplay.playback;

import net.minecraft.SharedConstants;

/**
 * Tick-freeze rules while a replay is open. The recorded packets drive every piece of game state on
 * the replay server, so the server never simulates game elements itself; viewers and the locally
 * flown camera keep ticking while the world is frozen.
 */
public final class ReplayPlaybackEntityPolicy {
    private static final EntityFreezeDecision VANILLA = new EntityFreezeDecision(false, false);
    private static final EntityFreezeDecision NOT_FROZEN = new EntityFreezeDecision(true, false);

    private ReplayPlaybackEntityPolicy() {
    }

    public static boolean serverRunGameElementsAfterTick(boolean inReplay, boolean serverSide, boolean runGameElements) {
        if (inReplay && serverSide) {
            return false;
        }
        return runGameElements;
    }

    public static EntityFreezeDecision entityFrozenDuringReplay(
            boolean inReplay,
            boolean serverSide,
            boolean isReplayPlayer,
            boolean localClientPlayer,
            boolean localTimerOverride,
            boolean runsNormally
    ) {
        if (!inReplay) {
            return VANILLA;
        }
        if (serverSide) {
            // Viewers follow the recorded player on their own tick, even while the replay is paused.
            return isReplayPlayer ? NOT_FROZEN : VANILLA;
        }
        // The camera player keeps flying on its own timer while the replayed world is frozen.
        if (localClientPlayer && localTimerOverride && !runsNormally) {
            return NOT_FROZEN;
        }
        return VANILLA;
    }

    /**
     * While suppressed, tick-state updates are not sent to clients. Lifting the suppression sends the
     * current state once.
     */
    public static ServerTickClientSyncState serverTickClientSyncTransition(
            ServerTickClientSyncState state,
            boolean suppress,
            boolean isFrozen,
            float tickrate
    ) {
        boolean changedSinceSent = state.frozen() != isFrozen || Float.compare(state.tickrate(), tickrate) != 0;
        boolean updateClients = !suppress && (state.suppressed() || changedSinceSent);
        return new ServerTickClientSyncState(suppress, isFrozen, tickrate, updateClients);
    }

    public static void cancelServerTickClientUpdate(ServerTickClientSyncState state, Runnable cancel) {
        if (state.suppressed()) {
            cancel.run();
        }
    }

    public record EntityFreezeDecision(boolean overrideVanilla, boolean frozen) {
    }

    public record ServerTickClientSyncState(boolean suppressed, boolean frozen, float tickrate, boolean updateClients) {
        public static ServerTickClientSyncState active() {
            return new ServerTickClientSyncState(false, false, SharedConstants.TICKS_PER_SECOND, false);
        }
    }
}
