// Stand-in for Minecraft's ClientboundSetBorderWarningDistancePacket (host; not rebuilt): the world border warning distance.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundSetBorderWarningDistancePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetBorderWarningDistancePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_border_warning_distance"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetBorderWarningDistancePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeVarInt(packet.warningBlocks), input -> new ClientboundSetBorderWarningDistancePacket(input.readVarInt()));
	private final int warningBlocks;

	public ClientboundSetBorderWarningDistancePacket(WorldBorder border) {
		this(border.getWarningBlocks());
	}

	private ClientboundSetBorderWarningDistancePacket(int warningBlocks) {
		this.warningBlocks = warningBlocks;
	}

	public int getWarningBlocks() {
		return warningBlocks;
	}

	@Override
	public PacketType<ClientboundSetBorderWarningDistancePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetBorderWarningDistance(this);
	}
}
