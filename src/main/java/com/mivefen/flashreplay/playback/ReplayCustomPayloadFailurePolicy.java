package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps replay playback alive when a custom mod payload fails while being handled during replay
 * context, and keeps non-transport serverbound custom payloads away from the replay server.
 */
public final class ReplayCustomPayloadFailurePolicy {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/custom-payload");
    /**
     * Serverbound drops are logged at most 3 times per payload id and clientbound skips at most 8;
     * counting continues past the cap, only the logging stops.
     */
    private static final ReplayCustomPayloadFailureStats SERVERBOUND_DROPS =
            new ReplayCustomPayloadFailureStats(3);
    private static final ReplayCustomPayloadFailureStats CLIENTBOUND_SKIPS =
            new ReplayCustomPayloadFailureStats(8);

    private ReplayCustomPayloadFailurePolicy() {
    }

    /**
     * Whether a payload was skipped depends on replay being active and on nothing else.
     */
    public static boolean shouldSkip(boolean replayActive) {
        return replayActive;
    }

    /**
     * Recovery hook for clientbound custom payloads. Returning {@code true} means the payload
     * failure was skipped; outside replay, or for a {@link VirtualMachineError}, the failure is
     * rethrown.
     */
    public static boolean handleClientboundPayloadFailure(String payloadId, Throwable failure) {
        return handleClientboundPayloadFailure(FlashReplay.isInReplay(), payloadId, failure);
    }

    public static boolean handleClientboundPayloadFailure(boolean replayActive, String payloadId, Throwable failure) {
        Objects.requireNonNull(payloadId, "payloadId");
        Objects.requireNonNull(failure, "failure");
        // Out-of-memory and stack-overflow errors always propagate, even during replay; outside
        // replay every failure propagates.
        if (failure instanceof VirtualMachineError || !shouldSkip(replayActive)) {
            // asUnchecked throws Errors itself, so this throw only sees RuntimeExceptions, either
            // the original or a wrapper around a checked exception.
            throw asUnchecked(failure);
        }
        if (CLIENTBOUND_SKIPS.recordAndShouldLog(payloadId)) {
            LOGGER.warn(
                    "Skipped clientbound custom payload {} that failed while re-handling a replay; playback continues and live gameplay is unchanged.",
                    payloadId,
                    failure);
        }
        return true;
    }

    private static RuntimeException asUnchecked(Throwable failure) {
        // An Error is thrown here rather than returned, because the return type can only carry a
        // RuntimeException.
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure instanceof RuntimeException runtime) {
            return runtime;
        }
        // A checked exception is wrapped and kept as the cause, so the original stack trace still
        // appears in the log.
        return new RuntimeException(failure);
    }

    /**
     * Replay servers drop serverbound custom payloads, except protocol bootstrap channels and
     * FlashReplay's own channels.
     */
    public static boolean shouldDropServerboundPayload(boolean replayServer, Identifier payloadId) {
        Objects.requireNonNull(payloadId, "payloadId");
        return replayServer && !isReplaySafeTransportPayload(payloadId);
    }

    /**
     * Cancels the packet through {@code cancelPacket} when it should be dropped, logging a
     * limited number of drops per payload id.
     */
    public static boolean dropServerboundPayload(boolean replayServer, Identifier payloadId, Runnable cancelPacket) {
        Objects.requireNonNull(cancelPacket, "cancelPacket");
        boolean shouldDrop = shouldDropServerboundPayload(replayServer, payloadId);
        if (shouldDrop) {
            // Drops are counted by the identifier's string form, so the clientbound and
            // serverbound counters use the same kind of key.
            String id = payloadId.toString();
            if (SERVERBOUND_DROPS.recordAndShouldLog(id)) {
                LOGGER.warn(
                        "Replay server dropped serverbound custom payload {} while playing a replay; live gameplay is unchanged.",
                        id);
            }
            // The packet is cancelled only when it is dropped, and after the drop is counted.
            cancelPacket.run();
        }
        return shouldDrop;
    }

    public static void resetDiagnostics() {
        SERVERBOUND_DROPS.reset();
        CLIENTBOUND_SKIPS.reset();
    }

    public static int clientboundSkipCountFor(String payloadId) {
        return CLIENTBOUND_SKIPS.failuresFor(payloadId);
    }

    /**
     * Every payload in the minecraft, neoforge, forge and flashreplay namespaces passes through;
     * from "c", only c:version and c:register do, so c:anything_else is dropped.
     */
    private static boolean isReplaySafeTransportPayload(Identifier payloadId) {
        String namespace = payloadId.getNamespace();
        return "minecraft".equals(namespace)
                || "neoforge".equals(namespace)
                || "forge".equals(namespace)
                || ("c".equals(namespace)
                        && ("version".equals(payloadId.getPath()) || "register".equals(payloadId.getPath())))
                || "flashreplay".equals(namespace);
    }
}
