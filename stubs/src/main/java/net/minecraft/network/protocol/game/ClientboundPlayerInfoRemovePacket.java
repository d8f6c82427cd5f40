// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (host; not rebuilt): players leaving the tab list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundPlayerInfoRemovePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_info_remove"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundPlayerInfoRemovePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeCollection(packet.profileIds, FriendlyByteBuf::writeUUID),
			input -> new ClientboundPlayerInfoRemovePacket(input.readList(FriendlyByteBuf::readUUID)));

	@Override
	public PacketType<ClientboundPlayerInfoRemovePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handlePlayerInfoRemove(this);
	}
}
