package com.mivefen.flashreplay.record;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAwardStatsPacket;
import net.minecraft.network.protocol.game.ClientboundCommandSuggestionsPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookRemovePacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookSettingsPacket;
import net.minecraft.network.protocol.game.ClientboundSelectAdvancementsTabPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;

/**
 * Packets the replay server need not send to a replay viewer: progress and bookkeeping of a live
 * player (advancements, statistics, recipe book, command suggestions) that nothing in a replay
 * shows. Dropping them saves the viewer's connection the traffic.
 */
public final class IgnoredPacketSet {
    private static final Set<Class<?>> IGNORED_IN_REPLAY = Set.of(
            ClientboundUpdateAdvancementsPacket.class,
            ClientboundSelectAdvancementsTabPacket.class,
            ClientboundAwardStatsPacket.class,
            ClientboundRecipeBookAddPacket.class,
            ClientboundRecipeBookRemovePacket.class,
            ClientboundRecipeBookSettingsPacket.class,
            ClientboundUpdateRecipesPacket.class,
            ClientboundCommandSuggestionsPacket.class
    );

    private IgnoredPacketSet() {
    }

    public static boolean isIgnoredInReplay(Packet<?> packet) {
        return packet != null && IGNORED_IN_REPLAY.contains(packet.getClass());
    }
}
