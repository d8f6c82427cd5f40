package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import io.netty.handler.codec.EncoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client (recorder side): the companion wants a named marker stamped into the local
 * recording. The client handler decides whether to honour it.
 *
 * <p>Wire shape (PLAY phase):
 * <pre>
 *   [String (mc utf)] ruleId
 *   [String (mc utf)] markerKind
 *   [String (mc utf)] label
 *   [varInt]          tick
 *   [boolean]         hasPayload
 *   (optional) [byte[]] payloadJson, ≤ 4096 bytes
 * </pre>
 */
public record AddEventMarker(
		String ruleId,
		String markerKind,
		String label,
		int tick,
		@Nullable byte[] payloadJson
) implements CustomPacketPayload {

	/** Maximum size of {@code payloadJson} in bytes. */
	public static final int MAX_PAYLOAD_JSON_BYTES = 4096;

	public static final Type<AddEventMarker> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("add_event_marker")
	);

	public static final StreamCodec<FriendlyByteBuf, AddEventMarker> STREAM_CODEC = new AddEventMarkerStreamCodec();

	/**
	 * Runs for every instance, including ones built by decode and by local callers. A null payload
	 * is allowed and means no payload on the wire.
	 */
	public AddEventMarker {
		if (payloadJson != null && payloadJson.length > MAX_PAYLOAD_JSON_BYTES) {
			throw new EncoderException("AddEventMarker payloadJson exceeds the "
					+ MAX_PAYLOAD_JSON_BYTES + "-byte cap: " + payloadJson.length);
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	@Nullable
	public byte[] payloadJson() { return this.payloadJson; }

	public static final class AddEventMarkerStreamCodec implements StreamCodec<FriendlyByteBuf, AddEventMarker> {

		@Override
		public AddEventMarker decode(FriendlyByteBuf buf) {
			String ruleId = buf.readUtf();
			String markerKind = buf.readUtf();
			String label = buf.readUtf();
			int tick = buf.readVarInt();
			boolean hasPayload = buf.readBoolean();
			// The read limit equals the constructor cap, so a length prefix over 4096 fails while
			// reading, before the array is allocated.
			byte[] payloadJson = hasPayload ? buf.readByteArray(MAX_PAYLOAD_JSON_BYTES) : null;
			return new AddEventMarker(ruleId, markerKind, label, tick, payloadJson);
		}

		@Override
		public void encode(FriendlyByteBuf buf, AddEventMarker value) {
			// Field order must mirror decode exactly, because the stream carries no field tags.
			buf.writeUtf(value.ruleId());
			buf.writeUtf(value.markerKind());
			buf.writeUtf(value.label());
			buf.writeVarInt(value.tick());
			byte[] payload = value.payloadJson();
			// The boolean flag comes before the array, and decode relies on that order.
			if (payload == null) {
				buf.writeBoolean(false);
			} else {
				buf.writeBoolean(true);
				buf.writeByteArray(payload);
			}
		}
	}
}
