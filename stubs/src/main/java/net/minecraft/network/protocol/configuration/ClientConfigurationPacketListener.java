// Stand-in for Minecraft's ClientConfigurationPacketListener (host; not rebuilt): handler methods are no-op defaults so implementers override what they need.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientConfigurationPacketListener extends ClientCommonPacketListener {
	@Override
	default ConnectionProtocol protocol() {
		return ConnectionProtocol.CONFIGURATION;
	}

	default void handleEnabledFeatures(ClientboundUpdateEnabledFeaturesPacket packet) {
	}

	default void handleRegistryData(ClientboundRegistryDataPacket packet) {
	}
}
