// Stand-in for Minecraft's ServerConfigurationPacketListener (host; not rebuilt): the server side of the configuration phase.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerConfigurationPacketListener extends ServerCommonPacketListener {
	@Override
	default ConnectionProtocol protocol() {
		return ConnectionProtocol.CONFIGURATION;
	}
}
