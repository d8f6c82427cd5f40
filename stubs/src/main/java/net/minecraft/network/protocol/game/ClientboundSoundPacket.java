// Stand-in for Minecraft's ClientboundSoundPacket (host; not rebuilt): a sound played at a position (stored in eighths of a block).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSoundPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("sound"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSoundPacket> STREAM_CODEC = Packet.codec(ClientboundSoundPacket::write, ClientboundSoundPacket::new);
	public static final float LOCATION_ACCURACY = 8.0F;
	private final Holder<SoundEvent> sound;
	private final SoundSource source;
	private final int x;
	private final int y;
	private final int z;
	private final float volume;
	private final float pitch;
	private final long seed;

	public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
		this.sound = sound;
		this.source = source;
		this.x = (int) (x * LOCATION_ACCURACY);
		this.y = (int) (y * LOCATION_ACCURACY);
		this.z = (int) (z * LOCATION_ACCURACY);
		this.volume = volume;
		this.pitch = pitch;
		this.seed = seed;
	}

	private ClientboundSoundPacket(FriendlyByteBuf input) {
		this.sound = readSound(input);
		this.source = input.readEnum(SoundSource.class);
		this.x = input.readInt();
		this.y = input.readInt();
		this.z = input.readInt();
		this.volume = input.readFloat();
		this.pitch = input.readFloat();
		this.seed = input.readLong();
	}

	private void write(FriendlyByteBuf output) {
		writeSound(output, sound);
		output.writeEnum(source);
		output.writeInt(x);
		output.writeInt(y);
		output.writeInt(z);
		output.writeFloat(volume);
		output.writeFloat(pitch);
		output.writeLong(seed);
	}

	// A registered sound is written as its registry id + 1; an unregistered one as 0, its name and optional fixed range.
	static void writeSound(FriendlyByteBuf output, Holder<SoundEvent> sound) {
		int id = BuiltInRegistries.SOUND_EVENT.getId(sound.value());
		if (sound.unwrapKey().isPresent() && id >= 0) {
			output.writeVarInt(id + 1);
		} else {
			output.writeVarInt(0);
			output.writeIdentifier(sound.value().location());
			output.writeOptional(sound.value().fixedRange(), FriendlyByteBuf::writeFloat);
		}
	}

	static Holder<SoundEvent> readSound(FriendlyByteBuf input) {
		int id = input.readVarInt();
		if (id > 0) {
			return BuiltInRegistries.SOUND_EVENT.get(id - 1).orElseThrow(() -> new IllegalArgumentException("Unknown sound id " + (id - 1)));
		}
		return Holder.direct(new SoundEvent(input.readIdentifier(), input.readOptional(FriendlyByteBuf::readFloat)));
	}

	public Holder<SoundEvent> getSound() {
		return sound;
	}

	public SoundSource getSource() {
		return source;
	}

	public double getX() {
		return x / LOCATION_ACCURACY;
	}

	public double getY() {
		return y / LOCATION_ACCURACY;
	}

	public double getZ() {
		return z / LOCATION_ACCURACY;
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
	public PacketType<ClientboundSoundPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSoundEvent(this);
	}
}
