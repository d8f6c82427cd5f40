/*
 * Synthesizes block-destruction packets for the local player's own block breaking by comparing the
 * game mode's current destroy position and stage with what the previous call saw. track is meant
 * to run repeatedly, appending a ClientboundBlockDestructionPacket to the given list only when the
 * stage or the mined position changes. reset, or a missing game mode, drops the remembered state,
 * so the next stage is compared against -1.
 */
package com.mivefen.flashreplay.record;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;

import org.jetbrains.annotations.Nullable;

final class LocalPlayerDestroyTracker {
    private static final int NO_DESTROY_PROGRESS = -1;

    @Nullable private BlockPos lastDestroyPos = null;
    private int lastDestroyProgress = NO_DESTROY_PROGRESS;

    void reset() {
        forget();
    }

    void track(LocalPlayer player, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        MultiPlayerGameMode gameMode = Minecraft.getInstance().gameMode;
        if (gameMode == null) {
            forget();
            return;
        }
        // immutable() is used because this position is kept across calls and also placed in the
        // packet.
        BlockPos destroyPos = gameMode.destroyBlockPos.immutable();
        int destroyProgress = gameMode.getDestroyStage();
        if (destructionChanged(destroyProgress, lastDestroyProgress, destroyPos, lastDestroyPos)) {
            gamePackets.add(new ClientboundBlockDestructionPacket(player.getId(), destroyPos, destroyProgress));
        }
        lastDestroyPos = destroyPos;
        lastDestroyProgress = destroyProgress;
    }

    /**
     * A stage change always counts; the same stage counts only when it is non-negative and the
     * position moved. For example, stage 3 on a new block after stage 3 on the old one emits a
     * packet, but -1 at a different position does not.
     */
    static boolean destructionChanged(int progress, int lastProgress, BlockPos pos, @Nullable BlockPos lastPos) {
        if (progress != lastProgress) {
            return true;
        }
        return progress >= 0 && !pos.equals(lastPos);
    }

    private void forget() {
        lastDestroyPos = null;
        lastDestroyProgress = NO_DESTROY_PROGRESS;
    }
}
