// Stand-in for Minecraft's ClientboundSetBorderSizePacket (host; not rebuilt): the world border's size.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundSetBorderSizePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetBorderSizePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_border_size"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetBorderSizePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeDouble(packet.size), input -> new ClientboundSetBorderSizePacket(input.readDouble()));
	private final double size;

	public ClientboundSetBorderSizePacket(WorldBorder border) {
		this(border.getLerpTarget());
	}

	private ClientboundSetBorderSizePacket(double size) {
		this.size = size;
	}

	public double getSize() {
		return size;
	}

	@Override
	public PacketType<ClientboundSetBorderSizePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetBorderSize(this);
	}
}
