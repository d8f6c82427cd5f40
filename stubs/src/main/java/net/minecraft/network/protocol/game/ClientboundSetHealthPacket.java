// Stand-in for Minecraft's ClientboundSetHealthPacket (host; not rebuilt): the player's health and food.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetHealthPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_health"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetHealthPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeFloat(packet.health);
				output.writeVarInt(packet.food);
				output.writeFloat(packet.saturation);
			},
			input -> new ClientboundSetHealthPacket(input.readFloat(), input.readVarInt(), input.readFloat()));
	private final float health;
	private final int food;
	private final float saturation;

	public ClientboundSetHealthPacket(float health, int food, float saturation) {
		this.health = health;
		this.food = food;
		this.saturation = saturation;
	}

	public float getHealth() {
		return health;
	}

	public int getFood() {
		return food;
	}

	public float getSaturation() {
		return saturation;
	}

	@Override
	public PacketType<ClientboundSetHealthPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetHealth(this);
	}
}
