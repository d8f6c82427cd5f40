/*
 * Turns the facts about a client disconnect into a DisconnectPlan of four flags, without side
 * effects, for the caller to act on. Outside a transfer, world-disconnect preparation is always
 * planned. A running recording is then either finished or cancelled, never both, depending on
 * whether the action is DISCARD.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.combo_options.DisconnectRecordingAction;

public final class MinecraftReplayDisconnectBridge {

    private MinecraftReplayDisconnectBridge() {
    }

    public record DisconnectPlan(
            boolean prepareWorldDisconnect,
            boolean finishRecording,
            boolean cancelRecording,
            boolean haltIntegratedServer
    ) {
    }

    public static DisconnectPlan plan(
            boolean transferring,
            boolean wasRecording,
            DisconnectRecordingAction action,
            boolean integratedServerPresent,
            boolean vanillaIntegratedServer,
            boolean integratedServerShutdown
    ) {
        // A transfer keeps the session alive, so nothing is prepared, stopped or halted.
        if (transferring) {
            return new DisconnectPlan(false, false, false, false);
        }

        boolean discard = wasRecording && action == DisconnectRecordingAction.DISCARD;
        boolean finishRecording = wasRecording && !discard;
        boolean cancelRecording = discard;
        // The integrated server is halted only for a recording session on a vanilla integrated
        // server that is not already shut down.
        boolean haltIntegratedServer = wasRecording
                && integratedServerPresent
                && vanillaIntegratedServer
                && !integratedServerShutdown;

        return new DisconnectPlan(
                true,
                finishRecording,
                cancelRecording,
                haltIntegratedServer
        );
    }
}
