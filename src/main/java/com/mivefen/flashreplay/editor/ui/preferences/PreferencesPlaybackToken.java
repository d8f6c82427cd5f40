/*
 * Records whether opening preferences paused a replay, so that closing resumes only a pause this
 * token itself started. acquire checks and pauses the replay through ReplayControl. release later
 * resumes it only under the conditions listed on that method. Exceptions from the control are
 * swallowed in both methods, and the outcome is kept in the token's flags instead.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

public final class PreferencesPlaybackToken {
    /**
     * The replay operations the token needs. identity() is compared by reference to tell whether
     * the same replay is still current.
     */
    public interface ReplayControl {
        Object identity();
        boolean isPaused();
        boolean isValid();
        void pause();
        void resume();
        boolean hasOtherPauseOwner();
    }

    private final ReplayControl replay;
    private final Object replayIdentity;
    /**
     * True only when acquire itself moved a running replay into the paused state.
     */
    private final boolean ownsPause;
    /**
     * Set when a control call threw, or when pause() returned but the replay did not report being
     * paused. The surface controller then abandons the open.
     */
    private final boolean acquisitionFailed;
    /**
     * Set before any check in release, so later calls do nothing even if the first call failed
     * part way.
     */
    private boolean released;

    private PreferencesPlaybackToken(
            ReplayControl replay,
            Object replayIdentity,
            boolean ownsPause,
            boolean acquisitionFailed
    ) {
        this.replay = replay;
        this.replayIdentity = replayIdentity;
        this.ownsPause = ownsPause;
        this.acquisitionFailed = acquisitionFailed;
    }

    public static PreferencesPlaybackToken acquire(ReplayControl replay) {
        if (replay == null) {
            return new PreferencesPlaybackToken(null, null, false, false);
        }
        Object identity = null;
        boolean pauseAttempted = false;
        try {
            if (!replay.isValid()) {
                // An invalid replay gives a token that neither owns a pause nor counts as failed.
                return new PreferencesPlaybackToken(replay, null, false, false);
            }
            identity = replay.identity();
            if (replay.isPaused()) {
                // The replay was already paused by someone else, so this token will never resume
                // it.
                return new PreferencesPlaybackToken(replay, identity, false, false);
            }
            pauseAttempted = true;
            replay.pause();
            if (!replay.isPaused()) {
                // Thrown so that a pause which did not take effect goes through the same catch
                // path as a failing call.
                throw new IllegalStateException("Replay did not enter the paused state");
            }
            return new PreferencesPlaybackToken(replay, identity, true, false);
        } catch (RuntimeException ignored) {
            // Rollback happens only once pause() was reached. A failure in isValid, identity or
            // isPaused before that point never resumes anything.
            if (pauseAttempted) {
                rollbackPause(replay, identity);
            }
            return new PreferencesPlaybackToken(replay, identity, false, true);
        }
    }

    public boolean ownsPause() {
        return ownsPause;
    }

    boolean acquisitionFailed() {
        return acquisitionFailed;
    }

    /// Takes effect only on the first call. The replay is resumed only if:
    /// 1. this token owns the original pause transition,
    /// 2. the same replay identity is still current and valid,
    /// 3. no other owner holds the pause, and
    /// 4. the replay is still paused.
    public void release(ReplayControl currentReplay) {
        if (released) {
            return;
        }
        released = true;
        try {
            if (!ownsPause || replay == null || currentReplay == null) {
                return;
            }
            if (currentReplay.identity() != replayIdentity
                    || !currentReplay.isValid()
                    || currentReplay.hasOtherPauseOwner()
                    || !currentReplay.isPaused()) {
                return;
            }
            currentReplay.resume();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Undoes a pause this token just attempted. It resumes only if the same replay is still valid,
     * paused and has no other pause owner, and it ignores any failure.
     */
    private static void rollbackPause(ReplayControl replay, Object identity) {
        try {
            if (replay.isValid()
                    && replay.identity() == identity
                    && replay.isPaused()
                    && !replay.hasOtherPauseOwner()) {
                replay.resume();
            }
        } catch (RuntimeException ignored) {
        }
    }
}
