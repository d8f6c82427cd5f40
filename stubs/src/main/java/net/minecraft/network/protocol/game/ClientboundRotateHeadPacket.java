// Stand-in for Minecraft's ClientboundRotateHeadPacket (host; not rebuilt): an entity's head yaw.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientboundRotateHeadPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRotateHeadPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("rotate_head"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundRotateHeadPacket> STREAM_CODEC = Packet.codec(ClientboundRotateHeadPacket::write, ClientboundRotateHeadPacket::new);
	private final int entityId;
	private final byte yHeadRot;

	public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
		this.entityId = entity.getId();
		this.yHeadRot = yHeadRot;
	}

	private ClientboundRotateHeadPacket(FriendlyByteBuf input) {
		this.entityId = input.readVarInt();
		this.yHeadRot = input.readByte();
	}

	private void write(FriendlyByteBuf output) {
		output.writeVarInt(entityId);
		output.writeByte(yHeadRot);
	}

	public Entity getEntity(Level level) {
		return level.getEntity(entityId);
	}

	public float getYHeadRot() {
		return yHeadRot * 360.0F / 256.0F;
	}

	@Override
	public PacketType<ClientboundRotateHeadPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRotateMob(this);
	}
}
