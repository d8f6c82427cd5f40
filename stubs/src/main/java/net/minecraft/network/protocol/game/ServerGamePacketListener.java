// Stand-in for Minecraft's ServerGamePacketListener (host; not rebuilt): handler methods are no-op defaults so implementers override what they need.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
	@Override
	default ConnectionProtocol protocol() {
		return ConnectionProtocol.PLAY;
	}

	default void handleConfigurationAcknowledged(ServerboundConfigurationAcknowledgedPacket packet) {
	}
}
