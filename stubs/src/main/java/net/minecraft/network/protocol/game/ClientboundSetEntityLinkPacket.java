// Stand-in for Minecraft's ClientboundSetEntityLinkPacket (host; not rebuilt): a leash between two entities.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class ClientboundSetEntityLinkPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetEntityLinkPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_entity_link"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetEntityLinkPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeInt(packet.sourceId);
				output.writeInt(packet.destId);
			},
			input -> new ClientboundSetEntityLinkPacket(input.readInt(), input.readInt()));
	private final int sourceId;
	private final int destId;

	public ClientboundSetEntityLinkPacket(Entity source, @Nullable Entity destination) {
		this(source.getId(), destination != null ? destination.getId() : 0);
	}

	private ClientboundSetEntityLinkPacket(int sourceId, int destId) {
		this.sourceId = sourceId;
		this.destId = destId;
	}

	public int getSourceId() {
		return sourceId;
	}

	public int getDestId() {
		return destId;
	}

	@Override
	public PacketType<ClientboundSetEntityLinkPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleEntityLinkPacket(this);
	}
}
