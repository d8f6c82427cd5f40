/*
 * Formats one key=value log line for a play, pause or seek request, pairing each value before the
 * request with the value after it so a single line shows what the request changed.
 */
package com.mivefen.flashreplay.playback;

import java.util.Locale;

/**
 * One log line describing a transport (play/pause/seek) request and the state around it.
 */
public final class ReplayTransportDiagnostics {
    private ReplayTransportDiagnostics() {
    }

    public static String describe(
            String source,
            String action,
            boolean pausedBefore,
            boolean pausedAfter,
            int tickBefore,
            int tickAfter,
            int totalTicks,
            float desiredRateManual,
            boolean serverIsPaused,
            boolean pauseScreenOpen,
            boolean replayUiActive
    ) {
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale, and the rate
        // prints with two decimals, so 1.5 appears as rate=1.50.
        return String.format(Locale.ROOT,
                "source=%s action=%s paused=%s->%s tick=%d->%d/%d rate=%.2f serverPaused=%s pauseScreen=%s replayUi=%s",
                source, action, pausedBefore, pausedAfter, tickBefore, tickAfter, totalTicks,
                desiredRateManual, serverIsPaused, pauseScreenOpen, replayUiActive);
    }
}
