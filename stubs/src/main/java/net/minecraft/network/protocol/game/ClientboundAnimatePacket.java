// Stand-in for Minecraft's ClientboundAnimatePacket (host; not rebuilt): an entity's swing or hurt animation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundAnimatePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("animate"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundAnimatePacket> STREAM_CODEC = Packet.codec(ClientboundAnimatePacket::write, ClientboundAnimatePacket::new);
	public static final int SWING_MAIN_HAND = 0;
	public static final int WAKE_UP = 2;
	public static final int SWING_OFF_HAND = 3;
	public static final int CRITICAL_HIT = 4;
	public static final int MAGIC_CRITICAL_HIT = 5;
	private final int id;
	private final int action;

	public ClientboundAnimatePacket(Entity entity, int action) {
		this.id = entity.getId();
		this.action = action;
	}

	private ClientboundAnimatePacket(FriendlyByteBuf input) {
		this.id = input.readVarInt();
		this.action = input.readUnsignedByte();
	}

	private void write(FriendlyByteBuf output) {
		output.writeVarInt(id);
		output.writeByte(action);
	}

	public int getId() {
		return id;
	}

	public int getAction() {
		return action;
	}

	@Override
	public PacketType<ClientboundAnimatePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleAnimate(this);
	}
}
