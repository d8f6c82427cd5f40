// Stand-in for Minecraft's ProtocolCodecBuilder (host; not rebuilt): numbers the packets of one protocol and frames each as VarInt id + body.
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.PacketListener;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;

public class ProtocolCodecBuilder<B extends ByteBuf, L extends PacketListener> {
	private final PacketFlow flow;
	private final List<Entry<B>> byId = new ArrayList<>();
	private final Map<PacketType<?>, Integer> toId = new HashMap<>();

	public ProtocolCodecBuilder(PacketFlow flow) {
		this.flow = flow;
	}

	public <T extends Packet<? super L>> ProtocolCodecBuilder<B, L> add(PacketType<T> type, StreamCodec<? super B, T> codec) {
		if (type.flow() != flow) {
			throw new IllegalArgumentException("Invalid packet flow for packet " + type + ", expected " + flow.name());
		}
		// If a type is added twice here, its first list entry stays and the id map points to the
		// later one, unlike Minecraft's builder, which throws IllegalStateException on a duplicate
		// registration.
		toId.put(type, byId.size());
		byId.add(new Entry<>(type, codec));
		return this;
	}

	@SuppressWarnings("unchecked")
	public StreamCodec<B, Packet<? super L>> build() {
		List<Entry<B>> packets = List.copyOf(byId);
		Map<PacketType<?>, Integer> ids = Map.copyOf(toId);
		return StreamCodec.of((output, packet) -> {
			Integer id = ids.get(packet.type());
			if (id == null) {
				throw new EncoderException("Sending unknown packet '" + packet.type() + "'");
			}
			VarInt.write(output, id);
			((StreamCodec<? super B, Packet<? super L>>) packets.get(id).codec()).encode(output, packet);
		}, input -> {
			int id = VarInt.read(input);
			if (id < 0 || id >= packets.size()) {
				throw new DecoderException("Received unknown packet id " + id);
			}
			return (Packet<? super L>) packets.get(id).codec().decode(input);
		});
	}

	record Entry<B>(PacketType<?> type, StreamCodec<? super B, ?> codec) {
	}
}
