// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (host; not rebuilt): entities leaving view.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRemoveEntitiesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("remove_entities"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundRemoveEntitiesPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeVarIntArray(packet.entityIds.toIntArray()),
			input -> new ClientboundRemoveEntitiesPacket(new IntArrayList(input.readVarIntArray())));
	private final IntList entityIds;

	public ClientboundRemoveEntitiesPacket(IntList entityIds) {
		this.entityIds = new IntArrayList(entityIds);
	}

	public ClientboundRemoveEntitiesPacket(int... entityIds) {
		this.entityIds = new IntArrayList(entityIds);
	}

	public IntList getEntityIds() {
		return entityIds;
	}

	@Override
	public PacketType<ClientboundRemoveEntitiesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRemoveEntities(this);
	}
}
