// Stand-in for Minecraft's ClientCommonPacketListener (host; not rebuilt): handler methods are no-op defaults so implementers override what they need.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ClientCommonPacketListener extends PacketListener {
	@Override
	default PacketFlow flow() {
		return PacketFlow.CLIENTBOUND;
	}

	default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
	}

	default void handleResourcePackPop(ClientboundResourcePackPopPacket packet) {
	}

	default void handleResourcePackPush(ClientboundResourcePackPushPacket packet) {
	}

	default void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
	}
}
