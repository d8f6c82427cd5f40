// Stand-in for Minecraft's ClientboundClearTitlesPacket (host; not rebuilt): clearing the title text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundClearTitlesPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundClearTitlesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("clear_titles"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundClearTitlesPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeBoolean(packet.resetTimes), input -> new ClientboundClearTitlesPacket(input.readBoolean()));
	private final boolean resetTimes;

	public ClientboundClearTitlesPacket(boolean resetTimes) {
		this.resetTimes = resetTimes;
	}

	public boolean shouldResetTimes() {
		return resetTimes;
	}

	@Override
	public PacketType<ClientboundClearTitlesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleTitlesClear(this);
	}
}
