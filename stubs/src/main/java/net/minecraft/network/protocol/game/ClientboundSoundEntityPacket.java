// Stand-in for Minecraft's ClientboundSoundEntityPacket (host; not rebuilt): a sound played at an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class ClientboundSoundEntityPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSoundEntityPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("sound_entity"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSoundEntityPacket> STREAM_CODEC = Packet.codec(ClientboundSoundEntityPacket::write, ClientboundSoundEntityPacket::new);
	private final Holder<SoundEvent> sound;
	private final SoundSource source;
	private final int id;
	private final float volume;
	private final float pitch;
	private final long seed;

	public ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity, float volume, float pitch, long seed) {
		this.sound = sound;
		this.source = source;
		this.id = entity.getId();
		this.volume = volume;
		this.pitch = pitch;
		this.seed = seed;
	}

	private ClientboundSoundEntityPacket(FriendlyByteBuf input) {
		this.sound = ClientboundSoundPacket.readSound(input);
		this.source = input.readEnum(SoundSource.class);
		this.id = input.readVarInt();
		this.volume = input.readFloat();
		this.pitch = input.readFloat();
		this.seed = input.readLong();
	}

	private void write(FriendlyByteBuf output) {
		ClientboundSoundPacket.writeSound(output, sound);
		output.writeEnum(source);
		output.writeVarInt(id);
		output.writeFloat(volume);
		output.writeFloat(pitch);
		output.writeLong(seed);
	}

	public Holder<SoundEvent> getSound() {
		return sound;
	}

	public SoundSource getSource() {
		return source;
	}

	public int getId() {
		return id;
	}

	public float getVolume() {
		return volume;
	}

	public float getPitch() {
		return pitch;
	}

	public long getSeed() {
		return seed;
	}

	@Override
	public PacketType<ClientboundSoundEntityPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSoundEntityEvent(this);
	}
}
