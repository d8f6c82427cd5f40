// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket (host; not rebuilt): a chunk leaving view.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundForgetLevelChunkPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("forget_level_chunk"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundForgetLevelChunkPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeLong(packet.pos.toLong()), input -> new ClientboundForgetLevelChunkPacket(new ChunkPos(input.readLong())));

	@Override
	public PacketType<ClientboundForgetLevelChunkPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleForgetLevelChunk(this);
	}
}
