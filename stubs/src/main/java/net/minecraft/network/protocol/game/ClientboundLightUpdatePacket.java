// Stand-in for Minecraft's ClientboundLightUpdatePacket (host; not rebuilt): a chunk column's light data.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundLightUpdatePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("light_update"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundLightUpdatePacket> STREAM_CODEC = Packet.codec(ClientboundLightUpdatePacket::write, ClientboundLightUpdatePacket::new);
	private final int x;
	private final int z;
	private final ClientboundLightUpdatePacketData lightData;

	public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
		this.x = pos.x;
		this.z = pos.z;
		this.lightData = new ClientboundLightUpdatePacketData(pos, lightEngine, skyChanged, blockChanged);
	}

	private ClientboundLightUpdatePacket(FriendlyByteBuf input) {
		this.x = input.readVarInt();
		this.z = input.readVarInt();
		this.lightData = new ClientboundLightUpdatePacketData(input, x, z);
	}

	private void write(FriendlyByteBuf output) {
		output.writeVarInt(x);
		output.writeVarInt(z);
		lightData.write(output);
	}

	public int getX() {
		return x;
	}

	public int getZ() {
		return z;
	}

	public ClientboundLightUpdatePacketData getLightData() {
		return lightData;
	}

	@Override
	public PacketType<ClientboundLightUpdatePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleLightUpdatePacket(this);
	}
}
