// Stand-in for Minecraft's ClientboundChunksBiomesPacket (host; not rebuilt): replacement biome data for chunks.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public record ClientboundChunksBiomesPacket(List<ChunkBiomeData> chunkBiomeData) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundChunksBiomesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("chunks_biomes"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundChunksBiomesPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeCollection(packet.chunkBiomeData, (buf, data) -> {
				buf.writeLong(data.pos.toLong());
				buf.writeByteArray(data.buffer);
			}),
			input -> new ClientboundChunksBiomesPacket(input.readList(buf -> new ChunkBiomeData(new ChunkPos(buf.readLong()), buf.readByteArray(2097152)))));

	public record ChunkBiomeData(ChunkPos pos, byte[] buffer) {
		public FriendlyByteBuf getReadBuffer() {
			return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
		}
	}

	@Override
	public PacketType<ClientboundChunksBiomesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleChunksBiomes(this);
	}
}
