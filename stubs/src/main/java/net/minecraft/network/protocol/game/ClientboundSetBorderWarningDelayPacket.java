// Stand-in for Minecraft's ClientboundSetBorderWarningDelayPacket (host; not rebuilt): the world border warning time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundSetBorderWarningDelayPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetBorderWarningDelayPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_border_warning_delay"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetBorderWarningDelayPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeVarInt(packet.warningDelay), input -> new ClientboundSetBorderWarningDelayPacket(input.readVarInt()));
	private final int warningDelay;

	public ClientboundSetBorderWarningDelayPacket(WorldBorder border) {
		this(border.getWarningTime());
	}

	private ClientboundSetBorderWarningDelayPacket(int warningDelay) {
		this.warningDelay = warningDelay;
	}

	public int getWarningDelay() {
		return warningDelay;
	}

	@Override
	public PacketType<ClientboundSetBorderWarningDelayPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetBorderWarningDelay(this);
	}
}
