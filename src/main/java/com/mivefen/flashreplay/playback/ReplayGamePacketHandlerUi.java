/*
 * Applies recorded UI state to the replay server: difficulty and its lock, tab list header and
 * footer, and boss bar updates, each taken straight from the packet.
 */
package com.mivefen.flashreplay.playback;

import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.world.Difficulty;

final class ReplayGamePacketHandlerUi {
    private ReplayGamePacketHandlerUi() {
    }

    record DifficultyUpdate(Difficulty difficulty, boolean locked) {
    }

    /**
     * Copies both values into a record unchanged; no validation or mapping happens here.
     */
    static DifficultyUpdate planDifficultyUpdate(Difficulty difficulty, boolean locked) {
        return new DifficultyUpdate(difficulty, locked);
    }

    static void handleChangeDifficulty(ReplayGamePacketHandler self,
                                       ClientboundChangeDifficultyPacket packet) {
        var update = planDifficultyUpdate(packet.difficulty(), packet.locked());
        // The lock state is applied before the difficulty, and setDifficulty is then called with
        // true as its second argument.
        self.replayServer.setDifficultyLocked(update.locked());
        self.replayServer.setDifficulty(update.difficulty(), true);
    }

    static void handleTabListCustomisation(ReplayGamePacketHandler self,
                                           ClientboundTabListPacket packet) {
        // Header and footer are passed on exactly as recorded.
        self.replayServer.setTabListCustomization(packet.header(), packet.footer());
    }

    static void handleBossUpdate(ReplayGamePacketHandler self, ClientboundBossEventPacket packet) {
        // The whole packet goes to the replay server, which applies the boss bar change.
        self.replayServer.updateBossBar(packet);
    }
}
