// Stand-in for Minecraft's ClientboundRegistryDataPacket (host; not rebuilt): the entries of one synchronized registry.
package net.minecraft.network.protocol.configuration;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record ClientboundRegistryDataPacket(ResourceKey<? extends Registry<?>> registry, List<RegistrySynchronization.PackedRegistryEntry> entries)
		implements Packet<ClientConfigurationPacketListener> {
	public static final PacketType<ClientboundRegistryDataPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("registry_data"));

	/**
	 * This stub decodes entry data with an unlimited NBT accounter, so no size quota applies,
	 * unlike Minecraft, which reads it through ByteBufCodecs.TAG with a quota.
	 */
	public static final StreamCodec<FriendlyByteBuf, ClientboundRegistryDataPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeIdentifier(packet.registry.location());
				output.writeCollection(packet.entries, (buf, entry) -> {
					buf.writeIdentifier(entry.id());
					buf.writeOptional(entry.data(), FriendlyByteBuf::writeNbt);
				});
			},
			input -> new ClientboundRegistryDataPacket(ResourceKey.createRegistryKey(input.readIdentifier()), input.readList(buf ->
					new RegistrySynchronization.PackedRegistryEntry(buf.readIdentifier(), buf.readOptional(b -> b.readNbt(NbtAccounter.unlimitedHeap()))))));

	@Override
	public PacketType<ClientboundRegistryDataPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientConfigurationPacketListener listener) {
		listener.handleRegistryData(this);
	}
}
