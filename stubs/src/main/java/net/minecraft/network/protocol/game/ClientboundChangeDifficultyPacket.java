// Stand-in for Minecraft's ClientboundChangeDifficultyPacket (host; not rebuilt): the difficulty and its lock.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;

public record ClientboundChangeDifficultyPacket(Difficulty difficulty, boolean locked) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundChangeDifficultyPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("change_difficulty"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundChangeDifficultyPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeByte(packet.difficulty.ordinal());
				output.writeBoolean(packet.locked);
			},
			input -> new ClientboundChangeDifficultyPacket(Difficulty.values()[input.readUnsignedByte()], input.readBoolean()));

	@Override
	public PacketType<ClientboundChangeDifficultyPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleChangeDifficulty(this);
	}
}
