// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket (host; not rebuilt): a chunk column with its light.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundLevelChunkWithLightPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("level_chunk_with_light"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = Packet.codec(ClientboundLevelChunkWithLightPacket::write, ClientboundLevelChunkWithLightPacket::new);
	private final int x;
	private final int z;
	private final ClientboundLevelChunkPacketData chunkData;
	public final ClientboundLightUpdatePacketData lightData;

	public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
		ChunkPos pos = chunk.getPos();
		this.x = pos.x;
		this.z = pos.z;
		this.chunkData = new ClientboundLevelChunkPacketData(chunk);
		this.lightData = new ClientboundLightUpdatePacketData(pos, lightEngine, skyChanged, blockChanged);
	}

	private ClientboundLevelChunkWithLightPacket(RegistryFriendlyByteBuf input) {
		this.x = input.readInt();
		this.z = input.readInt();
		this.chunkData = new ClientboundLevelChunkPacketData(input, x, z);
		this.lightData = new ClientboundLightUpdatePacketData(input, x, z);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeInt(x);
		output.writeInt(z);
		chunkData.write(output);
		lightData.write(output);
	}

	public int getX() {
		return x;
	}

	public int getZ() {
		return z;
	}

	public ClientboundLevelChunkPacketData getChunkData() {
		return chunkData;
	}

	public ClientboundLightUpdatePacketData getLightData() {
		return lightData;
	}

	@Override
	public PacketType<ClientboundLevelChunkWithLightPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleLevelChunkWithLight(this);
	}
}
