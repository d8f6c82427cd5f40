// Stand-in for Minecraft's ClientboundSetDefaultSpawnPositionPacket (host; not rebuilt): the world spawn point.
package net.minecraft.network.protocol.game;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.LevelData;

public record ClientboundSetDefaultSpawnPositionPacket(LevelData.RespawnData respawnData) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetDefaultSpawnPositionPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_default_spawn_position"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetDefaultSpawnPositionPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeResourceKey(packet.respawnData.dimension());
				output.writeBlockPos(packet.respawnData.pos());
				output.writeFloat(packet.respawnData.yaw());
				output.writeFloat(packet.respawnData.pitch());
			},
			input -> new ClientboundSetDefaultSpawnPositionPacket(LevelData.RespawnData.of(input.readResourceKey(Registries.DIMENSION),
					input.readBlockPos(), input.readFloat(), input.readFloat())));

	@Override
	public PacketType<ClientboundSetDefaultSpawnPositionPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetSpawn(this);
	}
}
