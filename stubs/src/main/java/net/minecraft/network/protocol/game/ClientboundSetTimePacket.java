// Stand-in for Minecraft's ClientboundSetTimePacket (host; not rebuilt): the world's game time and day time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetTimePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_time"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetTimePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeLong(packet.gameTime);
				output.writeLong(packet.dayTime);
				output.writeBoolean(packet.tickDayTime);
			},
			input -> new ClientboundSetTimePacket(input.readLong(), input.readLong(), input.readBoolean()));

	@Override
	public PacketType<ClientboundSetTimePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetTime(this);
	}
}
