/*
 * Per-tick replay checks on the client. One decides whether the camera must be forced back to
 * first person while the replay UI watches the local player. Two others detect the tick on which
 * replay starts or ends, by comparing the previous tick's flag with the current one.
 */
package com.mivefen.flashreplay.playback;

public final class MinecraftReplayTickBridge {

    private MinecraftReplayTickBridge() {
    }

    public static boolean shouldForceFirstPerson(
            boolean inReplay,
            boolean disableThirdPersonCancel,
            boolean replayUiActive,
            boolean localPlayerPresent,
            boolean cameraIsLocalPlayer,
            boolean alreadyFirstPerson
    ) {
        return inReplay
                && !disableThirdPersonCancel
                && replayUiActive
                && localPlayerPresent
                && cameraIsLocalPlayer
                && !alreadyFirstPerson;
    }

    public static boolean enteredReplay(boolean wasInReplay, boolean inReplay) {
        return !wasInReplay && inReplay;
    }

    public static boolean leftReplay(boolean wasInReplay, boolean inReplay) {
        return wasInReplay && !inReplay;
    }
}
