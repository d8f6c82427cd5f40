// Stand-in for Minecraft's ClientboundResetScorePacket (host; not rebuilt): a score being removed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public record ClientboundResetScorePacket(String owner, @Nullable String objectiveName) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundResetScorePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("reset_score"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundResetScorePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeUtf(packet.owner);
				output.writeNullable(packet.objectiveName, FriendlyByteBuf::writeUtf);
			},
			input -> new ClientboundResetScorePacket(input.readUtf(), input.readNullable(FriendlyByteBuf::readUtf)));

	@Override
	public PacketType<ClientboundResetScorePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleResetScore(this);
	}
}
