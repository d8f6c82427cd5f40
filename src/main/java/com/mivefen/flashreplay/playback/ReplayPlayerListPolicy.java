package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Decisions of the replay server's player list.
 */
final class ReplayPlayerListPolicy {
    /** Replay visual time advances 50 ms per replay tick. */
    static final long MILLIS_PER_TICK = 50L;

    private ReplayPlayerListPolicy() {
    }

    enum LevelInfoStep {
        CLEAR_RESOURCE_PACKS,
        PUSH_REMOTE_PACKS,
        TICK_RESOURCE_PACKS,
        SEND_TAB_LIST,
        SEND_WORLD_BORDER,
        FLUSH_SNAPSHOT_PAYLOADS
    }

    static int nextViewerEntityId(AtomicInteger allocator) {
        return allocator.getAndIncrement();
    }

    /** Fake players (actor puppets and the like) have no client to send join data to. */
    static boolean shouldSuppressForFakePlayer(ServerPlayer player) {
        return player instanceof FakePlayer;
    }

    static long borderLerpStartTimeMillis(int replayTick) {
        return replayTick * MILLIS_PER_TICK;
    }

    /**
     * Same rule as the vanilla broadcast: never to the player who caused the sound, only in the same
     * dimension, and strictly within the given distance of the listening point.
     */
    static boolean shouldDeliverSound(boolean isSourcePlayer, boolean dimensionMatches,
                                      double listenerX, double listenerY, double listenerZ,
                                      double x, double y, double z, double distance) {
        if (isSourcePlayer || !dimensionMatches) {
            return false;
        }
        double dx = x - listenerX;
        double dy = y - listenerY;
        double dz = z - listenerZ;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /**
     * A joining viewer first loses any pack its client still holds, then gets the recorded packs
     * unless they are disabled in the editor, then the tab list, border and snapshot payloads.
     */
    static Iterable<LevelInfoStep> levelInfoFollowUpPlan(boolean packsDisabled, boolean hasRemotePacks) {
        List<LevelInfoStep> steps = new ArrayList<>();
        steps.add(LevelInfoStep.CLEAR_RESOURCE_PACKS);
        if (!packsDisabled && hasRemotePacks) {
            steps.add(LevelInfoStep.PUSH_REMOTE_PACKS);
        }
        steps.add(LevelInfoStep.TICK_RESOURCE_PACKS);
        steps.add(LevelInfoStep.SEND_TAB_LIST);
        steps.add(LevelInfoStep.SEND_WORLD_BORDER);
        steps.add(LevelInfoStep.FLUSH_SNAPSHOT_PAYLOADS);
        return steps;
    }

    /**
     * Snapshot payloads stay for later viewers and keyframe captures; only one that cannot be sent
     * is dropped.
     */
    static boolean snapshotPayloadRemoveDecision(Runnable send) {
        try {
            send.run();
            return false;
        } catch (RuntimeException exception) {
            FlashReplay.LOGGER.warn("[Flash Replay] Dropping snapshot payload that failed to send", exception);
            return true;
        }
    }

    static boolean forwardCustomShutdownReason(Component shutdownReason) {
        return shutdownReason != null;
    }

    static String statsFileName(UUID playerId) {
        return playerId + ".json";
    }
}
