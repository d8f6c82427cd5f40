// Stand-in for Minecraft's ClientboundSetBorderCenterPacket (host; not rebuilt): the world border's centre.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundSetBorderCenterPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetBorderCenterPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_border_center"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetBorderCenterPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeDouble(packet.newCenterX);
				output.writeDouble(packet.newCenterZ);
			},
			input -> new ClientboundSetBorderCenterPacket(input.readDouble(), input.readDouble()));
	private final double newCenterX;
	private final double newCenterZ;

	public ClientboundSetBorderCenterPacket(WorldBorder border) {
		this(border.getCenterX(), border.getCenterZ());
	}

	private ClientboundSetBorderCenterPacket(double newCenterX, double newCenterZ) {
		this.newCenterX = newCenterX;
		this.newCenterZ = newCenterZ;
	}

	public double getNewCenterX() {
		return newCenterX;
	}

	public double getNewCenterZ() {
		return newCenterZ;
	}

	@Override
	public PacketType<ClientboundSetBorderCenterPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetBorderCenter(this);
	}
}
