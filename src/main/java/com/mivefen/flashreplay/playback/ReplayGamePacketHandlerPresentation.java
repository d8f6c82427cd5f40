/*
 * Passes recorded title, subtitle, action-bar and server-data packets straight through
 * self.forward with no local state or snapshot. forwardRecordedPresentationState reports a policy
 * that forwards to replay viewers.
 */
package com.mivefen.flashreplay.playback;

import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundServerDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;

/**
 * Presentation packet slice split out of ReplayGamePacketHandler.
 *
 * Text/title/server-data presentation packets are forwarded unchanged.
 */
final class ReplayGamePacketHandlerPresentation {
    private ReplayGamePacketHandlerPresentation() {
    }

    /**
     * Whether recorded presentation packets are forwarded to replay viewers.
     */
    record ForwardPolicy(boolean forwardToReplayViewers) {
    }

    /**
     * Builds a new policy with forwarding on each call; no handler in this class consults it, and
     * every one forwards unconditionally.
     */
    static ForwardPolicy forwardRecordedPresentationState() {
        return new ForwardPolicy(true);
    }

    static void setActionBarText(ReplayGamePacketHandler self, ClientboundSetActionBarTextPacket packet) {
        // No snapshot step here, unlike the scoreboard handlers.
        self.forward(packet);
    }

    static void setSubtitleText(ReplayGamePacketHandler self, ClientboundSetSubtitleTextPacket packet) {
        self.forward(packet);
    }

    static void setTitleText(ReplayGamePacketHandler self, ClientboundSetTitleTextPacket packet) {
        self.forward(packet);
    }

    static void setTitlesAnimation(ReplayGamePacketHandler self, ClientboundSetTitlesAnimationPacket packet) {
        self.forward(packet);
    }

    /**
     * Clearing titles is forwarded like the other title packets rather than tracked locally.
     */
    static void handleTitlesClear(ReplayGamePacketHandler self, ClientboundClearTitlesPacket packet) {
        self.forward(packet);
    }

    /**
     * Server data needs no local change, so it is only forwarded.
     */
    static void handleServerData(ReplayGamePacketHandler self, ClientboundServerDataPacket packet) {
        self.forward(packet);
    }
}
