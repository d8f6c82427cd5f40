/*
 * Checks that shouldActivate accepts one combination of eight inputs and rejects single-flag
 * changes from it.
 */
package com.mivefen.flashreplay.editor.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayUIActiveStateTest {
    /**
     * Passes the flags in constructor order, so each test row reads as eight positional booleans.
     */
    private static ReplayUIActiveState.ActivationInputs inputs(boolean inReplay, boolean exportJob, boolean hideGui,
            boolean gameMode, boolean spectator, boolean level, boolean player, boolean overlay) {
        return new ReplayUIActiveState.ActivationInputs(inReplay, exportJob, hideGui, gameMode, spectator, level, player, overlay);
    }

    @Test
    void editorActivatesOnlyInASpectatorReplayWithNothingInTheWay() {
        // The one accepted row: in a replay, no export job, GUI not hidden, game mode, spectator,
        // level and player all true, and no overlay.
        assertTrue(ReplayUIActiveState.shouldActivate(inputs(true, false, false, true, true, true, true, false)));

        // Each row below flips exactly one flag of the accepted row. Every flag except the game
        // mode flag is flipped once, and each flip rejects activation.
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(false, false, false, true, true, true, true, false)));
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(true, true, false, true, true, true, true, false)));
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(true, false, true, true, true, true, true, false)));
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(true, false, false, true, false, true, true, false)));
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(true, false, false, true, true, false, true, false)));
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(true, false, false, true, true, true, false, false)));
        assertFalse(ReplayUIActiveState.shouldActivate(inputs(true, false, false, true, true, true, true, true)));
    }
}
