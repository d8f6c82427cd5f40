/*
 * Wraps four steps of PlayerList.placeNewPlayer, and each one asks ReplayServerPlayerJoinPolicy
 * whether the vanilla behaviour runs. Two of them pass the policy the vanilla operation to fall
 * back on: the saved-dimension lookup and the construction of the game packet listener. The other
 * two are skipped outright when the policy says so: the join log line, and the posting of
 * NeoForge's datapack sync event. Which server counts as a replay server, and which player as a
 * viewer or a fake player, is decided inside the policy.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.playback.ReplayServerPlayerJoinPolicy;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A player joining the replay server: the viewer stays in its dimension, the join is not logged,
 * and fake players get their own game listener and no datapack sync.
 */
@Mixin(PlayerList.class)
public abstract class MixinPlayerList {
	/**
	 * This is the list's own server. The log and datapack-sync checks ask about this one, while
	 * the listener wrapper passes on the server argument of the constructor call.
	 */
	@Shadow
	@Final
	private MinecraftServer server;

	/**
	 * The saved dimension the game reads for the joining player (the overworld without saved
	 * data). Optional: the target may choose the level before placeNewPlayer.
	 */
	@WrapOperation(method = "placeNewPlayer", at = @At(value = "INVOKE", target = "Ljava/util/Optional;flatMap(Ljava/util/function/Function;)Ljava/util/Optional;", remap = false), require = 0)
	private Optional<ResourceKey<Level>> flashReplay$keepViewerDimension(Optional<?> savedData, Function<?, ?> readDimension,
			Operation<Optional<ResourceKey<Level>>> original, @Local(argsOnly = true) ServerPlayer player) {
		// The vanilla flatMap is deferred behind a supplier, so the policy decides whether the
		// saved dimension is read at all. placeNewPlayer then uses whichever Optional the policy
		// returns.
		return ReplayServerPlayerJoinPolicy.spawnDimensionForReplayViewer(player, () -> original.call(savedData, readDimension));
	}

	@WrapWithCondition(method = "placeNewPlayer", at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;info(Ljava/lang/String;[Ljava/lang/Object;)V", remap = false))
	private boolean flashReplay$logPlayerJoin(Logger logger, String message, Object[] args) {
		// Returning false drops the whole Logger.info call, message and arguments. Returning true
		// logs as vanilla does.
		return ReplayServerPlayerJoinPolicy.shouldLogPlayerJoin(this.server);
	}

	@WrapOperation(method = "placeNewPlayer", at = @At(value = "NEW", target = "(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/network/Connection;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/network/CommonListenerCookie;)Lnet/minecraft/server/network/ServerGamePacketListenerImpl;"))
	private ServerGamePacketListenerImpl flashReplay$createGamePacketListener(MinecraftServer server, Connection connection, ServerPlayer player,
			CommonListenerCookie cookie, Operation<ServerGamePacketListenerImpl> original) {
		// Every game listener built in placeNewPlayer goes through the policy. The policy is
		// handed the vanilla constructor as original, along with all four constructor arguments.
		return ReplayServerPlayerJoinPolicy.createGamePacketListener(server, connection, player, cookie, original);
	}

	/** NeoForge posts the datapack sync for the joining player here. */
	@WrapOperation(method = "placeNewPlayer", at = @At(value = "INVOKE", target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;", remap = false))
	private Event flashReplay$postDatapackSync(IEventBus bus, Event event, Operation<Event> original, @Local(argsOnly = true) ServerPlayer player) {
		// Only OnDatapackSyncEvent is filtered here; any other event posted at this point goes
		// through the bus.
		if (event instanceof OnDatapackSyncEvent && !ReplayServerPlayerJoinPolicy.shouldPostReplayJoinDatapackSync(this.server, player)) {
			// When skipped, the event is returned without being posted, so placeNewPlayer carries
			// on as if the post had finished and no listener saw it.
			return event;
		}
		// This is the path for every other event, and for a datapack sync the policy allows.
		return original.call(bus, event);
	}
}
