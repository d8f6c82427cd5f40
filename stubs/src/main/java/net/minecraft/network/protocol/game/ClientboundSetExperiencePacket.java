// Stand-in for Minecraft's ClientboundSetExperiencePacket (host; not rebuilt): the player's experience bar and level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetExperiencePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_experience"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetExperiencePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeFloat(packet.experienceProgress);
				output.writeVarInt(packet.experienceLevel);
				output.writeVarInt(packet.totalExperience);
			},
			input -> {
				float progress = input.readFloat();
				int level = input.readVarInt();
				return new ClientboundSetExperiencePacket(progress, input.readVarInt(), level);
			});
	private final float experienceProgress;
	private final int totalExperience;
	private final int experienceLevel;

	public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
		this.experienceProgress = experienceProgress;
		this.totalExperience = totalExperience;
		this.experienceLevel = experienceLevel;
	}

	public float getExperienceProgress() {
		return experienceProgress;
	}

	public int getTotalExperience() {
		return totalExperience;
	}

	public int getExperienceLevel() {
		return experienceLevel;
	}

	@Override
	public PacketType<ClientboundSetExperiencePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetExperience(this);
	}
}
