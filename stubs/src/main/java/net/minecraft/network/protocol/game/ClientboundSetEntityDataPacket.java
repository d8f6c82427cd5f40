// Stand-in for Minecraft's ClientboundSetEntityDataPacket (host; not rebuilt): changed synced data values of an entity.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetEntityDataPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_entity_data"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.id);
				SynchedEntityData.DataValue.pack(packet.packedItems, output);
			},
			input -> new ClientboundSetEntityDataPacket(input.readVarInt(), SynchedEntityData.DataValue.unpack(input)));

	@Override
	public PacketType<ClientboundSetEntityDataPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetEntityData(this);
	}
}
