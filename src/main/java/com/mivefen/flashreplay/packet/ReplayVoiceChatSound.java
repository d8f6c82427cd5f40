package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * One frame of recorded voice audio (16-bit PCM samples) from a voice chat mod. The same bytes
 * are stored as the body of the voice actions and sent by the replay server to viewers.
 *
 * <p>Wire shape: [byte kind][UUID source][varint sampleCount][sampleCount x short], then for
 * kind 0 (entity) [UUID entity][boolean whispering][float distance], for kind 1 (locational)
 * [double x][double y][double z][float distance], and nothing more for kind 2 (static).
 */
public sealed interface ReplayVoiceChatSound extends CustomPacketPayload {
	Type<ReplayVoiceChatSound> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("voice_chat_sound")
	);

	StreamCodec<FriendlyByteBuf, ReplayVoiceChatSound> STREAM_CODEC = new VoiceChatSoundStreamCodec();

	/** Upper bound on samples per frame; one second of 48 kHz audio. */
	int MAX_SAMPLES = 48_000;

	UUID source();

	short[] samples();

	@Override
	default Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	record SoundEntity(UUID source, UUID entity, short[] samples, boolean whispering, float distance) implements ReplayVoiceChatSound {
	}

	record SoundLocational(UUID source, short[] samples, Vec3 position, float distance) implements ReplayVoiceChatSound {
	}

	record SoundStatic(UUID source, short[] samples) implements ReplayVoiceChatSound {
	}

	final class VoiceChatSoundStreamCodec implements StreamCodec<FriendlyByteBuf, ReplayVoiceChatSound> {
		private static final int KIND_ENTITY = 0;
		private static final int KIND_LOCATIONAL = 1;
		private static final int KIND_STATIC = 2;

		@Override
		public ReplayVoiceChatSound decode(FriendlyByteBuf buf) {
			int kind = buf.readByte();
			UUID source = buf.readUUID();
			int count = buf.readVarInt();
			if (count < 0 || count > MAX_SAMPLES) {
				throw new DecoderException("invalid voice sample count: " + count);
			}
			short[] samples = new short[count];
			for (int i = 0; i < count; i++) {
				samples[i] = buf.readShort();
			}
			return switch (kind) {
				case KIND_ENTITY -> new SoundEntity(source, buf.readUUID(), samples, buf.readBoolean(), buf.readFloat());
				case KIND_LOCATIONAL -> new SoundLocational(source, samples,
						new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat());
				case KIND_STATIC -> new SoundStatic(source, samples);
				default -> throw new DecoderException("unknown voice sound kind: " + kind);
			};
		}

		@Override
		public void encode(FriendlyByteBuf buf, ReplayVoiceChatSound sound) {
			int kind = switch (sound) {
				case SoundEntity ignored -> KIND_ENTITY;
				case SoundLocational ignored -> KIND_LOCATIONAL;
				case SoundStatic ignored -> KIND_STATIC;
			};
			buf.writeByte(kind);
			buf.writeUUID(sound.source());
			short[] samples = sound.samples();
			buf.writeVarInt(samples.length);
			for (short sample : samples) {
				buf.writeShort(sample);
			}
			switch (sound) {
				case SoundEntity entity -> {
					buf.writeUUID(entity.entity());
					buf.writeBoolean(entity.whispering());
					buf.writeFloat(entity.distance());
				}
				case SoundLocational locational -> {
					buf.writeDouble(locational.position().x);
					buf.writeDouble(locational.position().y);
					buf.writeDouble(locational.position().z);
					buf.writeFloat(locational.distance());
				}
				case SoundStatic ignored -> {
				}
			}
		}
	}
}
