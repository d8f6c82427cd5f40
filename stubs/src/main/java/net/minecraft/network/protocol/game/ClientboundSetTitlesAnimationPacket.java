// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket (host; not rebuilt): title fade and stay times.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetTitlesAnimationPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_titles_animation"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetTitlesAnimationPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeInt(packet.fadeIn);
				output.writeInt(packet.stay);
				output.writeInt(packet.fadeOut);
			},
			input -> new ClientboundSetTitlesAnimationPacket(input.readInt(), input.readInt(), input.readInt()));
	private final int fadeIn;
	private final int stay;
	private final int fadeOut;

	public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
		this.fadeIn = fadeIn;
		this.stay = stay;
		this.fadeOut = fadeOut;
	}

	public int getFadeIn() {
		return fadeIn;
	}

	public int getStay() {
		return stay;
	}

	public int getFadeOut() {
		return fadeOut;
	}

	@Override
	public PacketType<ClientboundSetTitlesAnimationPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.setTitlesAnimation(this);
	}
}
