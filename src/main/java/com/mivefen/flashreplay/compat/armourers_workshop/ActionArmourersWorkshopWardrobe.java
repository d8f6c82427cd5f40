package com.mivefen.flashreplay.compat.armourers_workshop;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Armourers Workshop wardrobe capture action.
 * <p>
 * Wire format (payload):
 * <pre>
 *   UUID                          (player uuid)
 *   Utf                           (display name; "" if null)
 *   Nbt                           (full wardrobe CompoundTag)
 *   [ optional skin trailer, only present when there are skins ]
 *   varInt(count)
 *     for each skin entry:
 *       Utf(identifier)
 *       varInt(byte length)
 *       byte[length]
 * </pre>
 * Playback installs every skin from the trailer before caching the wardrobe.
 */
public final class ActionArmourersWorkshopWardrobe implements Action {
    /**
     * The identifier returned by name(); the recorder and playback both go through INSTANCE, so
     * both sides use this same identifier.
     */
    private static final Identifier NAME = FlashReplay.createPublicResourceLocation("aw_wardrobe/optional");

    public static final ActionArmourersWorkshopWardrobe INSTANCE = new ActionArmourersWorkshopWardrobe();

    /** Cap on number of embedded skins per event — protects against malformed payloads. */
    private static final int MAX_SKINS = 256;
    /** Cap on a single skin's byte count — protects against malformed payloads. */
    private static final int MAX_SKIN_BYTES = 8 * 1024 * 1024;

    private ActionArmourersWorkshopWardrobe() {
    }

    @Override
    public Identifier name() {
        return NAME;
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf buf) {
        UUID uuid;
        String displayName;
        CompoundTag tag;
        try {
            uuid = buf.readUUID();
            displayName = buf.readUtf();
            tag = buf.readNbt();
        } catch (RuntimeException ex) {
            FlashReplay.LOGGER.warn("AW wardrobe action: failed to decode header", ex);
            return;
        }

        // Skin trailer. When it is absent we continue with an empty skin map rather than
        // refusing the wardrobe outright.
        Map<String, byte[]> skins = readSkinTrailer(buf);

        // Checked only after the trailer is read, so the payload is fully consumed either way.
        // readNbt can return null, and a null tag drops the event together with its skins.
        if (uuid == null || tag == null) return;

        // Seed the skins first so the wardrobe can resolve the recorded skins.
        ArmourersWorkshopWardrobe.preloadSkins(skins);

        ArmourersWorkshopWardrobe.cachePlayerWardrobe(uuid, tag, displayName);
    }

    /**
     * Reads the optional skin trailer. Returns an empty map when the payload ends after the
     * wardrobe NBT. On an invalid entry length we stop parsing and return whatever we managed
     * to read so far; on a decode exception an empty map is returned.
     */
    private static Map<String, byte[]> readSkinTrailer(RegistryFriendlyByteBuf buf) {
        // A wardrobe recorded without skins ends right after the NBT, because encode omits the
        // trailer when the skin map is empty.
        if (buf.readableBytes() <= 0) return Map.of();
        try {
            int count = buf.readVarInt();
            // A count of zero is never written, since the trailer is omitted instead. A negative
            // count or one above 256 counts as malformed, so no skins are used.
            if (count <= 0 || count > MAX_SKINS) return Map.of();
            // LinkedHashMap keeps the iteration order equal to the wire order.
            Map<String, byte[]> result = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                String key = buf.readUtf();
                int length = buf.readVarInt();
                if (length <= 0 || length > MAX_SKIN_BYTES || length > buf.readableBytes()) {
                    // Bail out — we can't safely resync the read cursor without trusting `length`,
                    // so any further parse would read garbage offsets. Preload whatever we have.
                    return result;
                }
                // The check above guarantees a length between 1 byte and 8 MiB that does not read
                // past the end of the buffer.
                byte[] bytes = new byte[length];
                buf.readBytes(bytes);
                // A repeated identifier overwrites the earlier bytes but keeps the earlier
                // position in iteration order.
                result.put(key, bytes);
            }
            return result;
        } catch (RuntimeException ex) {
            FlashReplay.LOGGER.warn("AW wardrobe action: failed to decode skin trailer (continuing without skins)", ex);
            return Map.of();
        }
    }
}
