// Stand-in for Minecraft's PacketListener (host; not rebuilt): the receiving side of a connection in one phase.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
	PacketFlow flow();

	ConnectionProtocol protocol();

	default void onDisconnect(DisconnectionDetails details) {
	}

	default boolean isAcceptingMessages() {
		return true;
	}
}
