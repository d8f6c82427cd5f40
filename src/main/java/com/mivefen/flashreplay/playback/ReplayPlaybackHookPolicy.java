package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.function.Consumer;

import net.minecraft.world.scores.Objective;

/**
 * Hooks that keep vanilla state consistent with a recording played back onto it.
 */
public final class ReplayPlaybackHookPolicy {
    private ReplayPlaybackHookPolicy() {
    }

    /**
     * A recording may add an objective under a name that already exists (e.g. after a snapshot was
     * replayed over live state). Vanilla would throw, so the old one is removed first.
     */
    public static void removeExistingReplayObjective(
            Object2ObjectMap<String, Objective> objectivesByName,
            String objectiveName,
            Consumer<Objective> removeObjective
    ) {
        if (!FlashReplay.isInReplay()) {
            return;
        }
        Objective existing = objectivesByName.get(objectiveName);
        if (existing != null) {
            removeObjective.accept(existing);
        }
    }
}
