/*
 * Lets a replay server send a player back to configuration with chosen initial packets and tasks.
 * switchToConfigWithTasks stores the pending configuration built by the policy and gives it
 * switchToConfig to call. Any switchToConfig call first resets that state at its head. When the
 * client acknowledges configuration, the policy gets the pending state plus callbacks to build a
 * cookie, clear the field and cancel vanilla handling. Serverbound custom payloads can be dropped
 * per payload id on a replay server, and the policy decides whether vanilla logs the disconnect.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mivefen.flashreplay.ext.ServerGamePacketListenerImplExt;
import com.mivefen.flashreplay.playback.ReplayCustomPayloadFailurePolicy;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.ReplayServerGamePacketListenerPolicy;

import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ServerboundConfigurationAcknowledgedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MixinServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListenerImplExt {
	@Shadow
	public ServerPlayer player;

	@Shadow
	public abstract void switchToConfig();

	/**
	 * Configuration switch waiting for the client's acknowledgement; cleared through the callback
	 * passed during acknowledgement handling.
	 */
	@Unique
	private ReplayServerGamePacketListenerPolicy.PendingConfiguration<Packet<? super ClientConfigurationPacketListener>, ConfigurationTask> flashReplay$pendingConfiguration;

	/**
	 * Exists so the class compiles against its superclass; Mixin does not merge this constructor.
	 */
	public MixinServerGamePacketListenerImpl(MinecraftServer minecraftServer, Connection connection, CommonListenerCookie commonListenerCookie) {
		super(minecraftServer, connection, commonListenerCookie);
	}

	@Override
	public void flashReplay$switchToConfigWithTasks(List<Packet<? super ClientConfigurationPacketListener>> initialPackets, List<ConfigurationTask> tasks) {
		// If the policy calls switchToConfig during this call, the head hook resets the field
		// first, and the assignment then stores the returned pending state because it runs after
		// the call returns.
		this.flashReplay$pendingConfiguration = ReplayServerGamePacketListenerPolicy.queueConfigurationSwitch(initialPackets, tasks, this::switchToConfig);
	}

	@Inject(method = "switchToConfig", at = @At("HEAD"))
	private void flashReplay$clearPendingConfiguration(CallbackInfo ci) {
		this.flashReplay$pendingConfiguration = ReplayServerGamePacketListenerPolicy.clearPendingConfiguration();
	}

	@Inject(method = "handleConfigurationAcknowledged", at = @At("HEAD"), cancellable = true)
	private void flashReplay$handlePendingConfigurationAcknowledgement(
		ServerboundConfigurationAcknowledgedPacket serverboundConfigurationAcknowledgedPacket,
		CallbackInfo ci
	) {
		// The cookie supplier reads the player's client information only when called; the other
		// two callbacks null the pending field and cancel the vanilla acknowledgement handling.
		ReplayServerGamePacketListenerPolicy.handleConfigurationAcknowledgement(
			this.flashReplay$pendingConfiguration,
			this.server,
			this.connection,
			() -> this.createCookie(this.player.clientInformation(), this.getConnectionType()),
			() -> this.flashReplay$pendingConfiguration = null,
			ci::cancel
		);
	}

	@Inject(method = "handleCustomPayload(Lnet/minecraft/network/protocol/common/ServerboundCustomPayloadPacket;)V", at = @At("HEAD"), cancellable = true)
	private void flashReplay$dropReplayServerboundCustomPayload(ServerboundCustomPayloadPacket serverboundCustomPayloadPacket, CallbackInfo ci) {
		// The policy gets whether this is a replay server and the payload's type id, and cancels
		// vanilla handling through the callback if it drops the payload.
		ReplayCustomPayloadFailurePolicy.dropServerboundPayload(
			this.server instanceof ReplayServer,
			serverboundCustomPayloadPacket.payload().type().id(),
			ci::cancel
		);
	}

	@WrapWithCondition(
		method = "onDisconnect",
		at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;info(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V", remap = false)
	)
	private boolean flashReplay$logVanillaDisconnect(Logger instance, String s, Object o1, Object o2) {
		// Returning false skips only this info log call; the rest of the disconnect handling still
		// runs.
		return ReplayServerGamePacketListenerPolicy.shouldLogDisconnect();
	}
}
