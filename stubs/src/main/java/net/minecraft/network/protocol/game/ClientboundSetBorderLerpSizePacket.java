// Stand-in for Minecraft's ClientboundSetBorderLerpSizePacket (host; not rebuilt): a world border size transition.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundSetBorderLerpSizePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetBorderLerpSizePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_border_lerp_size"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetBorderLerpSizePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeDouble(packet.oldSize);
				output.writeDouble(packet.newSize);
				output.writeVarLong(packet.lerpTime);
			},
			input -> new ClientboundSetBorderLerpSizePacket(input.readDouble(), input.readDouble(), input.readVarLong()));
	private final double oldSize;
	private final double newSize;
	private final long lerpTime;

	public ClientboundSetBorderLerpSizePacket(WorldBorder border) {
		this(border.getSize(), border.getLerpTarget(), border.getLerpRemainingTime());
	}

	private ClientboundSetBorderLerpSizePacket(double oldSize, double newSize, long lerpTime) {
		this.oldSize = oldSize;
		this.newSize = newSize;
		this.lerpTime = lerpTime;
	}

	public double getOldSize() {
		return oldSize;
	}

	public double getNewSize() {
		return newSize;
	}

	public long getLerpTime() {
		return lerpTime;
	}

	@Override
	public PacketType<ClientboundSetBorderLerpSizePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetBorderLerpSize(this);
	}
}
