package com.mivefen.flashreplay.editor.ui.preferences;

/**
 * Chooses which Flash shell occupies a Minecraft frame.
 *
 * <p>An open Preferences surface always wins. Otherwise the replay workspace is painted only
 * when it is active and no loading screen is showing.</p>
 */
public final class PreferencesFramePolicy {
    public enum Branch {
        PREFERENCES,
        WORKSPACE,
        NONE
    }

    private PreferencesFramePolicy() {
    }

    public static Branch choose(final boolean preferencesOpen,
                                final boolean loadingScreen,
                                final boolean replayWorkspaceActive) {
        // Checked before the loading-screen test, so Preferences still paints while a loading
        // screen is showing.
        if (preferencesOpen) {
            return Branch.PREFERENCES;
        }
        // A loading screen hides the workspace even when it is active.
        if (loadingScreen || !replayWorkspaceActive) {
            return Branch.NONE;
        }
        return Branch.WORKSPACE;
    }
}
