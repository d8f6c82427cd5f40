// Stand-in for Minecraft's ClientboundSetObjectivePacket (host; not rebuilt): a scoreboard objective being added, removed or changed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class ClientboundSetObjectivePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetObjectivePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_objective"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetObjectivePacket> STREAM_CODEC = Packet.codec(ClientboundSetObjectivePacket::write, ClientboundSetObjectivePacket::new);
	public static final int METHOD_ADD = 0;
	public static final int METHOD_REMOVE = 1;
	public static final int METHOD_CHANGE = 2;
	private final String objectiveName;
	private final Component displayName;
	private final ObjectiveCriteria.RenderType renderType;
	private final int method;

	public ClientboundSetObjectivePacket(Objective objective, int method) {
		this.objectiveName = objective.getName();
		this.displayName = objective.getDisplayName();
		this.renderType = objective.getRenderType();
		this.method = method;
	}

	public ClientboundSetObjectivePacket(RegistryFriendlyByteBuf input) {
		this.objectiveName = input.readUtf();
		this.method = input.readByte();
		if (method != METHOD_ADD && method != METHOD_CHANGE) {
			this.displayName = Component.empty();
			this.renderType = ObjectiveCriteria.RenderType.INTEGER;
		} else {
			this.displayName = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input);
			this.renderType = input.readEnum(ObjectiveCriteria.RenderType.class);
			// This stub reads the number-format presence flag and drops it without decoding any
			// format after it, while Minecraft decodes an optional number format here and keeps
			// it.
			input.readBoolean();
		}
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeUtf(objectiveName);
		output.writeByte(method);
		if (method == METHOD_ADD || method == METHOD_CHANGE) {
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, displayName);
			output.writeEnum(renderType);
			// The flag is always false in this stub, so no number format is sent, unlike
			// Minecraft, which encodes the objective's optional number format.
			output.writeBoolean(false);
		}
	}

	public String getObjectiveName() {
		return objectiveName;
	}

	public Component getDisplayName() {
		return displayName;
	}

	public int getMethod() {
		return method;
	}

	public ObjectiveCriteria.RenderType getRenderType() {
		return renderType;
	}

	@Override
	public PacketType<ClientboundSetObjectivePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleAddObjective(this);
	}
}
