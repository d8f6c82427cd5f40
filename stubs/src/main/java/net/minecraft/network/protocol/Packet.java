// Stand-in for Minecraft's Packet (host; not rebuilt): a message handled by a listener of type T.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;

public interface Packet<T extends PacketListener> {
	PacketType<? extends Packet<T>> type();

	void handle(T listener);

	default boolean isSkippable() {
		return false;
	}

	default boolean isTerminal() {
		return false;
	}

	static <B, T extends Packet<?>> StreamCodec<B, T> codec(StreamMemberEncoder<B, T> encoder, StreamDecoder<B, T> decoder) {
		return StreamCodec.ofMember(encoder, decoder);
	}
}
