// Stand-in for Minecraft's ClientboundLoginPacket (host; not rebuilt): the player joining the world.
package net.minecraft.network.protocol.game;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundLoginPacket(int playerId, boolean hardcore, Set<ResourceKey<Level>> levels, int maxPlayers, int chunkRadius, int simulationDistance,
		boolean reducedDebugInfo, boolean showDeathScreen, boolean doLimitedCrafting, CommonPlayerSpawnInfo commonPlayerSpawnInfo, boolean enforcesSecureChat)
		implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundLoginPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("login"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLoginPacket> STREAM_CODEC = Packet.codec(ClientboundLoginPacket::write, ClientboundLoginPacket::new);

	private ClientboundLoginPacket(RegistryFriendlyByteBuf buf) {
		this(buf.readInt(), buf.readBoolean(), buf.readCollection(HashSet::new, input -> input.readResourceKey(Registries.DIMENSION)),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
				new CommonPlayerSpawnInfo(buf), buf.readBoolean());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeInt(playerId);
		buf.writeBoolean(hardcore);
		buf.writeCollection(levels, FriendlyByteBuf::writeResourceKey);
		buf.writeVarInt(maxPlayers);
		buf.writeVarInt(chunkRadius);
		buf.writeVarInt(simulationDistance);
		buf.writeBoolean(reducedDebugInfo);
		buf.writeBoolean(showDeathScreen);
		buf.writeBoolean(doLimitedCrafting);
		commonPlayerSpawnInfo.write(buf);
		buf.writeBoolean(enforcesSecureChat);
	}


	@Override
	public PacketType<ClientboundLoginPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleLogin(this);
	}
}
