// Stand-in for Minecraft's ClientboundMapItemDataPacket (host; not rebuilt): a map's decorations and colour patch.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<List<MapDecoration>> decorations,
		Optional<MapItemSavedData.MapPatch> colorPatch) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundMapItemDataPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("map_item_data"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMapItemDataPacket> STREAM_CODEC = StreamCodec.of(
			ClientboundMapItemDataPacket::write, ClientboundMapItemDataPacket::read);

	public ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Collection<MapDecoration> decorations, MapItemSavedData.MapPatch colorPatch) {
		this(mapId, scale, locked, decorations != null ? Optional.of(List.copyOf(decorations)) : Optional.empty(), Optional.ofNullable(colorPatch));
	}

	public void applyToMap(MapItemSavedData data) {
		decorations.ifPresent(data::addClientSideDecorations);
		colorPatch.ifPresent(patch -> patch.applyToMap(data));
	}

	private static void write(RegistryFriendlyByteBuf output, ClientboundMapItemDataPacket packet) {
		output.writeVarInt(packet.mapId.id());
		output.writeByte(packet.scale);
		output.writeBoolean(packet.locked);
		output.writeOptional(packet.decorations, (buf, list) -> buf.writeCollection(list, (b, decoration) -> {
			b.writeUtf(decoration.type());
			b.writeByte(decoration.x());
			b.writeByte(decoration.y());
			b.writeByte(decoration.rot() & 15);
			ComponentSerialization.OPTIONAL_STREAM_CODEC.encode(output, decoration.name());
		}));
		if (packet.colorPatch.isPresent()) {
			MapItemSavedData.MapPatch patch = packet.colorPatch.get();
			output.writeByte(patch.width());
			output.writeByte(patch.height());
			output.writeByte(patch.startX());
			output.writeByte(patch.startY());
			output.writeByteArray(patch.mapColors());
		} else {
			output.writeByte(0);
		}
	}

	private static ClientboundMapItemDataPacket read(RegistryFriendlyByteBuf input) {
		MapId mapId = new MapId(input.readVarInt());
		byte scale = input.readByte();
		boolean locked = input.readBoolean();
		Optional<List<MapDecoration>> decorations = input.readOptional(buf -> buf.readList(b -> new MapDecoration(b.readUtf(), b.readByte(),
				b.readByte(), b.readByte(), ComponentSerialization.OPTIONAL_STREAM_CODEC.decode(input))));
		int width = input.readUnsignedByte();
		Optional<MapItemSavedData.MapPatch> patch = Optional.empty();
		if (width > 0) {
			int height = input.readUnsignedByte();
			int startX = input.readUnsignedByte();
			int startY = input.readUnsignedByte();
			patch = Optional.of(new MapItemSavedData.MapPatch(startX, startY, width, height, input.readByteArray()));
		}
		return new ClientboundMapItemDataPacket(mapId, scale, locked, decorations, patch);
	}

	@Override
	public PacketType<ClientboundMapItemDataPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleMapItemData(this);
	}
}
