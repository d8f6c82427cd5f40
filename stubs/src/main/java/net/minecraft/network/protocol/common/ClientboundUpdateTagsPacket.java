// Stand-in for Minecraft's ClientboundUpdateTagsPacket (host; not rebuilt): the tags of each registry.
package net.minecraft.network.protocol.common;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

/**
 * This stub class defines no stream codec, unlike Minecraft's, which reads and writes the tag map.
 */
public class ClientboundUpdateTagsPacket implements Packet<ClientCommonPacketListener> {
	public static final PacketType<ClientboundUpdateTagsPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("update_tags"));

	private final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags;

	public ClientboundUpdateTagsPacket(Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags) {
		this.tags = tags;
	}

	public Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> getTags() {
		return tags;
	}

	@Override
	public PacketType<ClientboundUpdateTagsPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientCommonPacketListener listener) {
		listener.handleUpdateTags(this);
	}
}
