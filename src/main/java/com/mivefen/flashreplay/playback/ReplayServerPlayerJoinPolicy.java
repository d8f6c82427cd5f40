/*
 * Player join decisions that change on a replay server: which dimension the viewer spawns in,
 * whether the join is logged, whether datapack sync is posted, and whether a FakePlayer gets
 * FakePlayerGamePacketListener. The boolean overloads hold the rules. The server and player
 * overloads work out the flags and pass them in, so the rules can be checked without a running
 * server.
 */
package com.mivefen.flashreplay.playback;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

public final class ReplayServerPlayerJoinPolicy {
    private ReplayServerPlayerJoinPolicy() {
    }

    public static boolean isReplayServer(MinecraftServer server) {
        return server instanceof ReplayServer;
    }

    /**
     * Only the chosen supplier is called. The other one is never evaluated.
     */
    public static <T> Optional<T> spawnDimensionForReplayViewer(
            boolean replayServer,
            Supplier<Optional<T>> replayDimension,
            Supplier<Optional<T>> vanillaDimension
    ) {
        return replayServer ? replayDimension.get() : vanillaDimension.get();
    }

    public static boolean shouldLogPlayerJoin(boolean replayServer) {
        return !replayServer;
    }

    public static boolean shouldUseFakePlayerListener(boolean fakePlayer) {
        return fakePlayer;
    }

    /**
     * Sync is skipped only for a FakePlayer on a replay server. The other three combinations all
     * post it.
     */
    public static boolean shouldPostReplayJoinDatapackSync(boolean replayServer, boolean fakePlayer) {
        return !replayServer || !fakePlayer;
    }

    // On a replay server the viewer stays in the dimension it is already in.
    public static Optional<ResourceKey<Level>> spawnDimensionForReplayViewer(
            ServerPlayer player,
            Supplier<Optional<ResourceKey<Level>>> vanillaDimension
    ) {
        // On a server that is not a replay server, the vanilla supplier decides.
        return spawnDimensionForReplayViewer(
                isReplayServer(player.level().getServer()),
                () -> Optional.of(player.level().dimension()),
                vanillaDimension
        );
    }

    public static boolean shouldLogPlayerJoin(MinecraftServer server) {
        return shouldLogPlayerJoin(isReplayServer(server));
    }

    public static boolean shouldPostReplayJoinDatapackSync(MinecraftServer server, ServerPlayer player) {
        return shouldPostReplayJoinDatapackSync(isReplayServer(server), player instanceof FakePlayer);
    }

    public static ServerGamePacketListenerImpl createGamePacketListener(
            MinecraftServer server,
            Connection connection,
            ServerPlayer player,
            CommonListenerCookie cookie,
            Operation<ServerGamePacketListenerImpl> vanillaFactory
    ) {
        // The choice depends only on the player type, so a FakePlayer gets the fake listener on
        // any server.
        if (shouldUseFakePlayerListener(player instanceof FakePlayer)) {
            return new FakePlayerGamePacketListener(server, connection, player, cookie);
        }

        // Passes the four arguments to the wrapped vanilla factory in their original order.
        return vanillaFactory.call(server, connection, player, cookie);
    }
}
