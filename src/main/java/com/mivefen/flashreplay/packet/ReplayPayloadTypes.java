/*
 * Gathers the TYPE constants of the package's payloads into one list, so callers can handle every
 * id in one place.
 */
package com.mivefen.flashreplay.packet;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Enumerates every {@link CustomPacketPayload.Type} declared by this jar.
 */
public final class ReplayPayloadTypes {

    private ReplayPayloadTypes() {
    }

    /**
     * Every packet type FlashReplay declares, including the server companion packets.
     */
    public static List<CustomPacketPayload.Type<?>> internalPayloadTypes() {
        // Returns an immutable List.of containing 17 types, with the four server-companion
        // requests last. Adding a payload means adding its TYPE here. List.of rejects nulls, so a
        // TYPE that is still null when this runs throws a NullPointerException.
        return List.of(
                FinishedServerTick.TYPE,
                ReplayAccurateEntityPosition.TYPE,
                ReplayClearEntities.TYPE,
                ReplayClearParticles.TYPE,
                ReplayForceClientTick.TYPE,
                ReplayInstantlyLerp.TYPE,
                ReplayRawCustomPayload.TYPE,
                ReplayRemoteExperience.TYPE,
                ReplayRemoteFoodData.TYPE,
                ReplayRemoteSelectHotbarSlot.TYPE,
                ReplayRemoteSetSlot.TYPE,
                ReplaySetBorderLerpStartTime.TYPE,
                ReplayVoiceChatSound.TYPE,
                StartRecordingRequest.TYPE,
                FinishRecordingRequest.TYPE,
                AddEventMarker.TYPE,
                SetSessionMetadata.TYPE
        );
    }
}
