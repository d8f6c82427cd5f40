// Stand-in for Minecraft's ClientboundSetEquipmentPacket (host; not rebuilt): an entity's equipped items.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetEquipmentPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_equipment"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEquipmentPacket> STREAM_CODEC = Packet.codec(ClientboundSetEquipmentPacket::write, ClientboundSetEquipmentPacket::new);
	private static final byte CONTINUE_MASK = Byte.MIN_VALUE;
	private final int entity;
	private final List<Pair<EquipmentSlot, ItemStack>> slots;

	public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
		this.entity = entity;
		this.slots = slots;
	}

	private ClientboundSetEquipmentPacket(RegistryFriendlyByteBuf input) {
		this.entity = input.readVarInt();
		this.slots = new ArrayList<>();
		int slot;
		do {
			slot = input.readByte();
			slots.add(Pair.of(EquipmentSlot.values()[slot & 127], ItemStack.OPTIONAL_STREAM_CODEC.decode(input)));
		} while ((slot & CONTINUE_MASK) != 0);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(entity);
		for (int i = 0; i < slots.size(); i++) {
			Pair<EquipmentSlot, ItemStack> pair = slots.get(i);
			boolean more = i != slots.size() - 1;
			output.writeByte(more ? pair.getFirst().ordinal() | CONTINUE_MASK : pair.getFirst().ordinal());
			ItemStack.OPTIONAL_STREAM_CODEC.encode(output, pair.getSecond());
		}
	}

	public int getEntity() {
		return entity;
	}

	public List<Pair<EquipmentSlot, ItemStack>> getSlots() {
		return slots;
	}

	@Override
	public PacketType<ClientboundSetEquipmentPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetEquipment(this);
	}
}
