// Stand-in for Minecraft's ClientboundStopSoundPacket (host; not rebuilt): stopping sounds by name or source.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
	/**
	 * Unlike Minecraft's packet, this stub defines no STREAM_CODEC, so it only holds a name and
	 * source and cannot be encoded or decoded.
	 */
	public static final PacketType<ClientboundStopSoundPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("stop_sound"));

	private final Identifier name;
	private final SoundSource source;

	public ClientboundStopSoundPacket(@Nullable Identifier name, @Nullable SoundSource source) {
		this.name = name;
		this.source = source;
	}

	@Nullable
	public Identifier getName() {
		return name;
	}

	@Nullable
	public SoundSource getSource() {
		return source;
	}

	@Override
	public PacketType<ClientboundStopSoundPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleStopSoundEvent(this);
	}
}
