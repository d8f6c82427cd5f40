// Stand-in for Minecraft's ServerboundConfigurationAcknowledgedPacket (host; not rebuilt): the client agreeing to return to configuration.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ServerboundConfigurationAcknowledgedPacket implements Packet<ServerGamePacketListener> {
	public static final PacketType<ServerboundConfigurationAcknowledgedPacket> TYPE = new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace("configuration_acknowledged"));

	public static final ServerboundConfigurationAcknowledgedPacket INSTANCE = new ServerboundConfigurationAcknowledgedPacket();
	public static final StreamCodec<ByteBuf, ServerboundConfigurationAcknowledgedPacket> STREAM_CODEC = StreamCodec.unit(INSTANCE);

	private ServerboundConfigurationAcknowledgedPacket() {
	}

	@Override
	public PacketType<ServerboundConfigurationAcknowledgedPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ServerGamePacketListener listener) {
		// The stub listener's default here is empty, not abstract as in the game, so unoverridden
		// listeners ignore it.
		listener.handleConfigurationAcknowledged(this);
	}
}
