/*
 * Declares a switch from the game phase to configuration, carrying the same packet and task lists
 * that the configuration listener's start method takes.
 */
package com.mivefen.flashreplay.ext;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;

public interface ServerGamePacketListenerImplExt {
	void flashReplay$switchToConfigWithTasks(List<Packet<? super ClientConfigurationPacketListener>> packets, List<ConfigurationTask> tasks);
}
