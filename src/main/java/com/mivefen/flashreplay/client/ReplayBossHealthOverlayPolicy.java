/*
 * Cancels boss-bar update packets during replay when they target a bar the client never
 * registered. referencedExistingBarUuid pulls the target UUID from the packet, shouldSuppress
 * checks it against the known set, and cancelMissingReplayBossUpdate supplies the live replay flag
 * and known-event map keys.
 */
package com.mivefen.flashreplay.client;

import com.mivefen.flashreplay.FlashReplay;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ReplayBossHealthOverlayPolicy {
    private ReplayBossHealthOverlayPolicy() {
    }

    /**
     * Only (true, false) cancels; a known bar or an inactive replay lets the packet through.
     */
    public static boolean shouldCancelMissingBossUpdate(boolean replayActive, boolean bossEventKnown) {
        return replayActive && !bossEventKnown;
    }

    public static boolean shouldSuppress(boolean replayActive,
                                         ClientboundBossEventPacket packet,
                                         Set<UUID> knownBossEvents) {
        if (!replayActive) {
            return false;
        }
        UUID target = referencedExistingBarUuid(packet);
        if (target == null) {
            return false; // ADD or REMOVE — not an update of an existing bar
        }
        // Replay was checked above, so only set membership decides the result.
        return shouldCancelMissingBossUpdate(true, knownBossEvents.contains(target));
    }

    static UUID referencedExistingBarUuid(ClientboundBossEventPacket packet) {
        // A one-element array lets the anonymous handler store the UUID despite the
        // effectively-final rule; callbacks it does not override leave the slot null.
        final UUID[] captured = new UUID[1];
        packet.dispatch(new ClientboundBossEventPacket.Handler() {
            @Override
            public void updateProgress(UUID uuid, float progress) {
                captured[0] = uuid;
            }

            @Override
            public void updateName(UUID uuid, Component name) {
                captured[0] = uuid;
            }

            @Override
            public void updateStyle(UUID uuid, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
                captured[0] = uuid;
            }

            @Override
            public void updateProperties(UUID uuid, boolean darkenScreen, boolean playBossMusic, boolean createWorldFog) {
                captured[0] = uuid;
            }
        });
        return captured[0];
    }

    public static void cancelMissingReplayBossUpdate(ClientboundBossEventPacket packet,
                                                     Map<UUID, ?> knownEvents,
                                                     CallbackInfo callbackInfo) {
        if (shouldSuppress(FlashReplay.isInReplay(), packet, knownEvents.keySet())) {
            callbackInfo.cancel();
        }
    }
}
