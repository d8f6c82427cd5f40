/*
 * Checks which branch choose picks for a frame from three flags.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PreferencesFramePolicyTest {
    @Test
    void preferencesPaintEvenOverALoadingScreenWhileTheWorkspaceNeedsAnActiveReplayAndNoLoading() {
        // With the first flag set, preferences paint even when the second is set. The workspace
        // needs the third flag set and the second clear, and the other rows get NONE.
        assertEquals(PreferencesFramePolicy.Branch.PREFERENCES, PreferencesFramePolicy.choose(true, true, false));
        assertEquals(PreferencesFramePolicy.Branch.WORKSPACE, PreferencesFramePolicy.choose(false, false, true));
        assertEquals(PreferencesFramePolicy.Branch.NONE, PreferencesFramePolicy.choose(false, true, true));
        assertEquals(PreferencesFramePolicy.Branch.NONE, PreferencesFramePolicy.choose(false, false, false));
    }
}
