// Stand-in for Minecraft's ProtocolInfo (host; not rebuilt): one phase and direction of the protocol with its packet codec.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public record ProtocolInfo<T extends PacketListener>(ConnectionProtocol id, PacketFlow flow, StreamCodec<ByteBuf, Packet<? super T>> codec) {
}
