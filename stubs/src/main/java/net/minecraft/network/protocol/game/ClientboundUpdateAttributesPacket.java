// Stand-in for Minecraft's ClientboundUpdateAttributesPacket (host; not rebuilt): an entity's attribute base values.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundUpdateAttributesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("update_attributes"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundUpdateAttributesPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.entityId);
				output.writeCollection(packet.attributes, (buf, snapshot) -> {
					buf.writeVarInt(BuiltInRegistries.ATTRIBUTE.getId(snapshot.attribute().value()));
					buf.writeDouble(snapshot.base());
					// Unlike Minecraft, which writes each attribute's modifiers here, this stub
					// always writes a modifier count of zero.
					buf.writeVarInt(0);
				});
			},
			input -> {
				int entityId = input.readVarInt();
				List<AttributeSnapshot> attributes = input.readList(buf -> {
					Holder<Attribute> attribute = BuiltInRegistries.ATTRIBUTE.get(buf.readVarInt()).orElseThrow();
					double base = buf.readDouble();
					// The modifier count is read and ignored, so a nonzero count leaves the
					// modifier bytes unread and misaligns the rest of the list.
					buf.readVarInt();
					return new AttributeSnapshot(attribute, base);
				});
				return new ClientboundUpdateAttributesPacket(entityId, attributes, true);
			});
	private final int entityId;
	private final List<AttributeSnapshot> attributes;

	public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
		this.entityId = entityId;
		this.attributes = new ArrayList<>();
		// The stand-in AttributeInstance holds no value, only its attribute.
		for (AttributeInstance instance : instances) {
			attributes.add(new AttributeSnapshot(instance.getAttribute(), 0.0));
		}
	}

	private ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> attributes, boolean decoded) {
		this.entityId = entityId;
		this.attributes = attributes;
	}

	public int getEntityId() {
		return entityId;
	}

	public List<AttributeSnapshot> getValues() {
		return attributes;
	}

	/**
	 * Unlike Minecraft's snapshot, which also carries the attribute's modifiers, this one holds
	 * only the attribute and its base value.
	 */
	public record AttributeSnapshot(Holder<Attribute> attribute, double base) {
	}

	@Override
	public PacketType<ClientboundUpdateAttributesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleUpdateAttributes(this);
	}
}
