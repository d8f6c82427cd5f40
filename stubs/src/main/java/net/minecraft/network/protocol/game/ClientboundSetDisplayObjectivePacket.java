// Stand-in for Minecraft's ClientboundSetDisplayObjectivePacket (host; not rebuilt): which objective shows in a display slot.
package net.minecraft.network.protocol.game;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

import org.jetbrains.annotations.Nullable;

public class ClientboundSetDisplayObjectivePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetDisplayObjectivePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_display_objective"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetDisplayObjectivePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.slot.ordinal());
				output.writeUtf(packet.objectiveName);
			},
			input -> new ClientboundSetDisplayObjectivePacket(DisplaySlot.values()[input.readVarInt()], input.readUtf()));
	private final DisplaySlot slot;
	private final String objectiveName;

	public ClientboundSetDisplayObjectivePacket(DisplaySlot slot, @Nullable Objective objective) {
		this(slot, objective == null ? "" : objective.getName());
	}

	private ClientboundSetDisplayObjectivePacket(DisplaySlot slot, String objectiveName) {
		this.slot = slot;
		this.objectiveName = objectiveName;
	}

	public DisplaySlot getSlot() {
		return slot;
	}

	@Nullable
	public String getObjectiveName() {
		return Objects.equals(objectiveName, "") ? null : objectiveName;
	}

	@Override
	public PacketType<ClientboundSetDisplayObjectivePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetDisplayObjective(this);
	}
}
