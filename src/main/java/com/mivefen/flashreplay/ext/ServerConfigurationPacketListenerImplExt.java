/*
 * Declares a configuration start that takes the packets for the client's configuration listener
 * and the configuration tasks, each as a list.
 */
package com.mivefen.flashreplay.ext;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;

public interface ServerConfigurationPacketListenerImplExt {
	void flashReplay$startConfiguration(List<Packet<? super ClientConfigurationPacketListener>> packets, List<ConfigurationTask> tasks);
}
