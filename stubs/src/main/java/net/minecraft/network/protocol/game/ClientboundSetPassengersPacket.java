// Stand-in for Minecraft's ClientboundSetPassengersPacket (host; not rebuilt): a vehicle's passengers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetPassengersPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_passengers"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.vehicle);
				output.writeVarIntArray(packet.passengers);
			},
			input -> new ClientboundSetPassengersPacket(input.readVarInt(), input.readVarIntArray()));
	private final int vehicle;
	private final int[] passengers;

	public ClientboundSetPassengersPacket(Entity vehicle) {
		this(vehicle.getId(), vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray());
	}

	private ClientboundSetPassengersPacket(int vehicle, int[] passengers) {
		this.vehicle = vehicle;
		this.passengers = passengers;
	}

	public int[] getPassengers() {
		return passengers;
	}

	public int getVehicle() {
		return vehicle;
	}

	@Override
	public PacketType<ClientboundSetPassengersPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetEntityPassengersPacket(this);
	}
}
