// Stand-in for Minecraft's ClientboundSetScorePacket (host; not rebuilt): a score value.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSetScorePacket(String owner, String objectiveName, int score, Optional<Component> display, Optional<NumberFormat> numberFormat)
		implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetScorePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_score"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetScorePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeUtf(packet.owner);
				output.writeUtf(packet.objectiveName);
				output.writeVarInt(packet.score);
				ComponentSerialization.OPTIONAL_STREAM_CODEC.encode(output, packet.display);
				// Unlike Minecraft, which encodes the optional number format, this stub always
				// writes the absent flag and drops the numberFormat component.
				output.writeBoolean(false);
			},
			input -> {
				String owner = input.readUtf();
				String objectiveName = input.readUtf();
				int score = input.readVarInt();
				Optional<Component> display = ComponentSerialization.OPTIONAL_STREAM_CODEC.decode(input);
				// The presence flag is read but discarded, so the decoded packet always has an
				// empty number format; a true flag leaves the format's bytes unread.
				input.readBoolean();
				return new ClientboundSetScorePacket(owner, objectiveName, score, display, Optional.empty());
			});

	@Override
	public PacketType<ClientboundSetScorePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetScore(this);
	}
}
