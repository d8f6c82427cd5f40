/*
 * Provides static entry points for timeline shortcuts that act on a ReplayServer. Play/pause,
 * speed and marker-skip actions are forwarded to TimelineInputProcessor.handleTransportClick with
 * the matching transport action. Step and jump methods read the current tick, offset it, clamp the
 * result to [0, total] with clampTick, and seek with goToReplayTick. toggleTimelineWindow flips
 * the shared open flag held by TimelineWindow.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.playback.ReplayServer;

import imgui.lordbanana.type.ImBoolean;

public final class TimelinePlaybackShortcuts {

    /**
     * Used by the one-second jump methods as the tick offset.
     */
    static final int TICKS_PER_SECOND = 20;

    private TimelinePlaybackShortcuts() {
    }

    public static void playPause(ReplayServer replayServer) {
        TimelineInputProcessor.handleTransportClick(replayServer, TimelineTransportAction.PLAY_PAUSE);
    }

    public static void speedUp(ReplayServer replayServer) {
        TimelineInputProcessor.handleTransportClick(replayServer, TimelineTransportAction.FAST_FORWARD);
    }

    public static void speedDown(ReplayServer replayServer) {
        TimelineInputProcessor.handleTransportClick(replayServer, TimelineTransportAction.SLOW_DOWN);
    }

    public static void skipToNextMarker(ReplayServer replayServer) {
        TimelineInputProcessor.handleTransportClick(replayServer, TimelineTransportAction.SKIP_FORWARD);
    }

    public static void skipToPreviousMarker(ReplayServer replayServer) {
        TimelineInputProcessor.handleTransportClick(replayServer, TimelineTransportAction.SKIP_BACKWARD);
    }

    public static void stepForward(ReplayServer replayServer) {
        // Stepping clamps at the bounds: forward from the last tick stays on it, and backward from
        // 0 stays at 0.
        replayServer.goToReplayTick(clampTick(replayServer.getReplayTick() + 1, replayServer.getTotalReplayTicks()));
    }

    public static void stepBackward(ReplayServer replayServer) {
        replayServer.goToReplayTick(clampTick(replayServer.getReplayTick() - 1, replayServer.getTotalReplayTicks()));
    }

    public static void jumpForwardSecond(ReplayServer replayServer) {
        // Example: at tick 390 of 400, the target 410 clamps to 400.
        replayServer.goToReplayTick(clampTick(replayServer.getReplayTick() + TICKS_PER_SECOND, replayServer.getTotalReplayTicks()));
    }

    public static void jumpBackwardSecond(ReplayServer replayServer) {
        replayServer.goToReplayTick(clampTick(replayServer.getReplayTick() - TICKS_PER_SECOND, replayServer.getTotalReplayTicks()));
    }

    public static void jumpToStart(ReplayServer replayServer) {
        replayServer.goToReplayTick(0);
    }

    public static void jumpToEnd(ReplayServer replayServer) {
        // The total is sent without clamping, unlike the step and jump methods.
        replayServer.goToReplayTick(replayServer.getTotalReplayTicks());
    }

    public static void toggleTimelineWindow() {
        ImBoolean open = TimelineWindow.open();
        open.set(!open.get());
    }

    /**
     * A negative total counts as 0, so every target then becomes 0.
     */
    static int clampTick(int target, int total) {
        int max = Math.max(0, total);
        return Math.max(0, Math.min(max, target));
    }
}
