/*
 * Handles recorded scoreboard packets for objectives, display slots, teams and scores during
 * playback. All five handlers feed the packet into self.handleScoreboardSnapshot and then
 * self.forward it, keeping the snapshot in step with what viewers have received.
 * forwardRecordedScoreboardState reports a policy that forwards to replay viewers.
 */
package com.mivefen.flashreplay.playback;

import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;

/**
 * Scoreboard packet slice split out of ReplayGamePacketHandler.
 *
 * Each scoreboard packet is first recorded into the replay snapshot and then
 * forwarded unchanged.
 */
final class ReplayGamePacketHandlerScoreboard {
    private ReplayGamePacketHandlerScoreboard() {
    }

    /**
     * Whether recorded scoreboard packets are forwarded to replay viewers.
     */
    record ForwardPolicy(boolean forwardToReplayViewers) {
    }

    /**
     * Builds a new policy with forwarding on each call; the handlers below forward without
     * consulting it.
     */
    static ForwardPolicy forwardRecordedScoreboardState() {
        return new ForwardPolicy(true);
    }

    /**
     * The two-step shape here is shared by every handler in this class; a handler that skipped the
     * snapshot step would leave the recorded scoreboard state behind what viewers were sent.
     */
    static void handleAddObjective(ReplayGamePacketHandler self, ClientboundSetObjectivePacket packet) {
        self.handleScoreboardSnapshot(packet);
        self.forward(packet);
    }

    static void handleSetDisplayObjective(ReplayGamePacketHandler self, ClientboundSetDisplayObjectivePacket packet) {
        self.handleScoreboardSnapshot(packet);
        self.forward(packet);
    }

    static void handleSetPlayerTeam(ReplayGamePacketHandler self, ClientboundSetPlayerTeamPacket packet) {
        self.handleScoreboardSnapshot(packet);
        self.forward(packet);
    }

    /**
     * Score changes go through the same snapshot as objectives and teams, so the snapshot holds
     * both the objective and its scores.
     */
    static void handleSetScore(ReplayGamePacketHandler self, ClientboundSetScorePacket packet) {
        self.handleScoreboardSnapshot(packet);
        self.forward(packet);
    }

    static void handleResetScore(ReplayGamePacketHandler self, ClientboundResetScorePacket packet) {
        // Resets are recorded like other score changes so a removed score is also removed from the
        // snapshot state.
        self.handleScoreboardSnapshot(packet);
        self.forward(packet);
    }
}
