package com.mivefen.flashreplay.mixin.replay_server;

import com.mivefen.flashreplay.ext.ServerConfigurationPacketListenerImplExt;

import java.util.List;
import java.util.Queue;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Starts a replay viewer's configuration phase with the recorded packets and tasks in place of
 * the vanilla ones.
 */
@Mixin(ServerConfigurationPacketListenerImpl.class)
public abstract class MixinServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerConfigurationPacketListenerImplExt {
	@Shadow
	@Final
	private Queue<ConfigurationTask> configurationTasks;

	@Shadow
	protected abstract void startNextTask();

	public MixinServerConfigurationPacketListenerImpl(MinecraftServer minecraftServer, Connection connection, CommonListenerCookie commonListenerCookie) {
		super(minecraftServer, connection, commonListenerCookie);
	}

	/**
	 * The packets go out first, then the tasks run in their order, as vanilla's own start does.
	 */
	@Override
	public void flashReplay$startConfiguration(List<Packet<? super ClientConfigurationPacketListener>> packets, List<ConfigurationTask> tasks) {
		for (Packet<? super ClientConfigurationPacketListener> packet : packets) {
			this.send(packet);
		}
		this.configurationTasks.addAll(tasks);
		this.startNextTask();
	}
}
