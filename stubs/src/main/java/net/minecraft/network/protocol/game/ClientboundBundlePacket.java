// Stand-in for Minecraft's ClientboundBundlePacket (host; not rebuilt): game packets delivered together.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundBundlePacket extends BundlePacket<ClientGamePacketListener> {
	public static final PacketType<ClientboundBundlePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("bundle"));

	public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
		super(packets);
	}

	@Override
	public PacketType<ClientboundBundlePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBundlePacket(this);
	}
}
