package com.mivefen.flashreplay.compat.emote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

/**
 * One emote event for an entity.
 *
 * <ul>
 *   <li>{@code entityUuid} — the entity's UUID as a string.</li>
 *   <li>{@code emoteId} — emote identity; empty means the emote stopped.</li>
 *   <li>{@code startTick} — the tick the event was recorded at.</li>
 *   <li>{@code fadeTicks} — fade duration in ticks; must be non-negative.</li>
 *   <li>{@code loop} — whether the emote loops.</li>
 * </ul>
 *
 * <p>Encoded via {@link DataOutputStream}: 2 strings, 2 ints, 1 boolean.</p>
 */
public record ReplayEmoteEvent(
        String entityUuid,
        String emoteId,
        int startTick,
        int fadeTicks,
        boolean loop
) {

    public ReplayEmoteEvent {
        Objects.requireNonNull(entityUuid, "entityUuid");
        Objects.requireNonNull(emoteId, "emoteId");
        if (fadeTicks < 0) {
            throw new IllegalArgumentException("fadeTicks must be non-negative");
        }
    }

    /** Encode this event into the payload bytes used by {@code ActionEmotecraftEmote.encode}. */
    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Field order must match decode exactly. writeUTF limits each string to 65535 encoded
            // bytes and throws beyond that. Example: two 36-char ids give 38 + 38 + 4 + 4 + 1 = 85
            // bytes.
            out.writeUTF(entityUuid);
            out.writeUTF(emoteId);
            out.writeInt(startTick);
            out.writeInt(fadeTicks);
            out.writeBoolean(loop);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Decode the payload bytes produced by {@link #encode()}. */
    public static ReplayEmoteEvent decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            String entityUuid = in.readUTF();
            String emoteId = in.readUTF();
            int startTick = in.readInt();
            int fadeTicks = in.readInt();
            boolean loop = in.readBoolean();
            // Decoded values go back through the constructor. A null-free but negative fade throws
            // IllegalArgumentException, which handle catches.
            return new ReplayEmoteEvent(entityUuid, emoteId, startTick, fadeTicks, loop);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True if the seek goes backward, or, for a non-looping emote, forward past
     * {@code startTick + fadeTicks}.
     */
    public boolean shouldResetOnSeek(int fromTick, int toTick) {
        // Example: start 100, fade 20, not looping. Seeking 50→130 resets, 50→120 keeps the emote,
        // and 130→110 resets because it goes backward. Looping emotes reset only on backward
        // seeks.
        return toTick < fromTick || (!loop && toTick > startTick + fadeTicks);
    }

}
