// Stand-in for Minecraft's ServerCommonPacketListener (host; not rebuilt): handler methods are no-op defaults so implementers override what they need.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ServerCommonPacketListener extends PacketListener {
	@Override
	default PacketFlow flow() {
		return PacketFlow.SERVERBOUND;
	}

	default void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
	}
}
