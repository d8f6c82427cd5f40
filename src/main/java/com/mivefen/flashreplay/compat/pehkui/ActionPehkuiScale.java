/*
 * Decodes one replay action message made of an entity UUID, a display name and a map of scale type
 * ids to NBT tags, and hands a non-empty map to PehkuiScaleSync.cacheEntityScales. The private
 * constructor leaves INSTANCE as the only object, and it is what PehkuiPlugin registers.
 */
package com.mivefen.flashreplay.compat.pehkui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ActionPehkuiScale implements Action {
    private static final Identifier NAME = FlashReplay.createPublicResourceLocation("pehkui_scale/optional");
    public static final ActionPehkuiScale INSTANCE = new ActionPehkuiScale();

    private static final int MAX_SCALE_TYPES = 256;

    private ActionPehkuiScale() {}

    @Override public Identifier name() { return NAME; }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        UUID uuid;
        String name;
        Map<String, CompoundTag> perType;
        // Any decode error, including those thrown inside readScales, is logged and the whole
        // message dropped, so a truncated payload is not partly cached.
        try {
            uuid = friendlyByteBuf.readUUID();
            name = friendlyByteBuf.readUtf();
            perType = readScales(friendlyByteBuf);
        } catch (RuntimeException err) {
            FlashReplay.LOGGER.warn("Pehkui scale action: failed to decode payload", err);
            return;
        }
        if (uuid == null || perType.isEmpty()) {
            return;
        }
        PehkuiScaleSync.cacheEntityScales(uuid, perType, name);
    }

    private static Map<String, CompoundTag> readScales(RegistryFriendlyByteBuf buf) {
        final int n = buf.readVarInt();
        // A count of zero, a negative count or one above 256 yields an empty map without reading
        // any entries, and handle then ignores the message.
        if (n <= 0 || n > MAX_SCALE_TYPES) return Map.of();
        Map<String, CompoundTag> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String typeId = buf.readUtf();
            CompoundTag tag = buf.readNbt();
            // Entries with an empty id or a null tag are skipped, so 3 declared entries may
            // produce fewer than 3 map keys.
            if (typeId == null || typeId.isEmpty() || tag == null) continue;
            map.put(typeId, tag);
        }
        return map;
    }
}
