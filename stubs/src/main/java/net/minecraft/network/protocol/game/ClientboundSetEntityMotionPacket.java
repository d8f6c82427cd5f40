// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (host; not rebuilt): an entity's velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetEntityMotionPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_entity_motion"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetEntityMotionPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.id);
				output.writeVec3(packet.movement);
			},
			input -> new ClientboundSetEntityMotionPacket(input.readVarInt(), input.readVec3()));
	private final int id;
	private final Vec3 movement;

	public ClientboundSetEntityMotionPacket(Entity entity) {
		this(entity.getId(), entity.getDeltaMovement());
	}

	public ClientboundSetEntityMotionPacket(int id, Vec3 movement) {
		this.id = id;
		this.movement = movement;
	}

	public int getId() {
		return id;
	}

	public Vec3 getMovement() {
		return movement;
	}

	@Override
	public PacketType<ClientboundSetEntityMotionPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetEntityMotion(this);
	}
}
