// Stand-in for Minecraft's Connection (host; not rebuilt): a netty handler that hands received packets to its listener.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
	private final PacketFlow receiving;
	private Channel channel;
	private volatile PacketListener packetListener;

	public Connection(PacketFlow receiving) {
		this.receiving = receiving;
	}

	@Override
	public void channelActive(ChannelHandlerContext context) throws Exception {
		super.channelActive(context);
		channel = context.channel();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
		// With no listener set, this stub silently drops the packet, whereas Minecraft's
		// Connection throws IllegalStateException.
		if (channel != null && channel.isOpen() && packetListener != null && packetListener.isAcceptingMessages()) {
			genericsFtw(packet, packetListener);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
		packet.handle((T) listener);
	}

	public void setListenerForServerboundHandshake(PacketListener listener) {
		packetListener = listener;
	}

	public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
		if (listener.flow() != receiving) {
			throw new IllegalStateException("Trying to set listener for wrong side: connection is " + receiving + ", but listener is " + listener.flow());
		}
		packetListener = listener;
	}

	/**
	 * Empty in this stub, whereas Minecraft installs the outbound packet encoder here.
	 */
	public void setupOutboundProtocol(ProtocolInfo<?> protocol) {
	}

	public PacketListener getPacketListener() {
		return packetListener;
	}

	public PacketFlow getReceiving() {
		return receiving;
	}

	public PacketFlow getSending() {
		return receiving.getOpposite();
	}

	public void send(Packet<?> packet) {
		send(packet, null);
	}

	public void send(Packet<?> packet, ChannelFutureListener listener) {
		send(packet, listener, true);
	}

	public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
		// Drops packets while the channel is not open, whereas Minecraft queues them.
		if (channel != null && channel.isOpen()) {
			if (flush) {
				channel.writeAndFlush(packet).addListener(listener == null ? ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE : listener);
			} else {
				channel.write(packet);
			}
		}
	}

	public boolean isConnected() {
		return channel != null && channel.isOpen();
	}

	/**
	 * Fixed false in this stub, whereas Minecraft reports true for local channels.
	 */
	public boolean isMemoryConnection() {
		return false;
	}

	public Channel channel() {
		return channel;
	}
}
