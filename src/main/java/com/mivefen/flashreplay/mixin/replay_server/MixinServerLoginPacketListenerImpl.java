package com.mivefen.flashreplay.mixin.replay_server;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mivefen.flashreplay.playback.ReplayServerLoginPolicy;
import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A viewer logs in to the replay server as the replay viewer, not with the user's own profile
 * (which in the user's own recordings is the recorded player's), and a replay never times the
 * login out.
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class MixinServerLoginPacketListenerImpl {
	@Shadow
	@Final
	MinecraftServer server;

	/**
	 * Every login path ends here with the profile the game built; the one set here is checked
	 * against the joined players, sent to the client and given to the new player.
	 */
	@ModifyVariable(method = "startClientVerification", at = @At("HEAD"), argsOnly = true)
	private GameProfile flashReplay$replayViewerProfile(GameProfile profile) {
		if (!ReplayServerLoginPolicy.isReplayServer(this.server)) {
			return profile;
		}
		return ReplayServerLoginPolicy.viewerProfileForLoginName(profile.name());
	}

	@WrapWithCondition(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerLoginPacketListenerImpl;disconnect(Lnet/minecraft/network/chat/Component;)V"))
	private boolean flashReplay$allowLoginTimeout(ServerLoginPacketListenerImpl listener, Component reason) {
		return ReplayServerLoginPolicy.shouldAllowLoginTimeoutDisconnect();
	}
}
