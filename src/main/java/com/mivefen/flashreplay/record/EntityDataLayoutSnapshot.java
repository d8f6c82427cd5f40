package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplay;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Captures the wire layout of SynchedEntityData (which integer slot ↔ which
 * {@code EntityDataSerializers} id) for every entity type seen on the client.
 *
 * <h2>What's recorded</h2>
 * For each entity type, walk {@code entity.getEntityData().itemsById} and
 * record the {@code EntityDataSerializers.getSerializedId(serializer)} for
 * every slot, or {@link #NO_TYPE} for empty slots and serializers whose id
 * cannot be resolved. The slot count is the array length.
 *
 * <h2>Where the data ends up</h2>
 * {@link #toBytes()} encodes the layouts via {@link FriendlyByteBuf} into a
 * blob meant for a {@code entity_data_layouts.bin} entry; {@link #decode(byte[])}
 * reads it back.
 */
public final class EntityDataLayoutSnapshot {

    public static final String FILE_NAME = "entity_data_layouts.bin";

    /** {@code 'EDL1'} as big-endian bytes. */
    private static final int MAGIC = 0x45444C31;
    /**
     * Any change to the blob layout needs a new value here. decode rejects every other version
     * byte and returns an empty map for it.
     */
    private static final byte VERSION = 1;

    /** Sentinel for "no type registered at this slot on this side" in the layout int array. */
    private static final int NO_TYPE = -1;

    /**
     * Per-recording map of entity type → ordered array of serializer ids by
     * slot (index = slot).
     */
    private static final Map<Identifier, int[]> CAPTURED = new ConcurrentHashMap<>();

    /** Re-walk cadence in ticks. */
    private static final int SWEEP_INTERVAL_TICKS = 20;

    /**
     * Not atomic. Only captureTick reads and writes it.
     */
    private static int tickCounter = 0;

    private EntityDataLayoutSnapshot() {}

    /**
     * End-of-tick capture hook. Runs a full walk of the current level once
     * every {@link #SWEEP_INTERVAL_TICKS} calls.
     */
    public static void captureTick() {
        // With the pre-increment, the first walk runs on the 20th call. After the reset below,
        // another walk runs on every 20th call.
        if (++tickCounter < SWEEP_INTERVAL_TICKS) return;
        tickCounter = 0;
        captureFromCurrentLevel();
    }

    /** Forget everything captured this session. */
    public static void clearCapture() {
        CAPTURED.clear();
    }

    /**
     * One-shot full walk. Called from {@link #captureTick} every
     * {@link #SWEEP_INTERVAL_TICKS} ticks so the work is spread across ticks.
     */
    public static void captureFromCurrentLevel() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) return;
            ClientLevel level = mc.level;
            // entitiesForRendering covers loaded entities; the local player
            // is captured explicitly as well.
            for (Entity entity : level.entitiesForRendering()) {
                captureType(entity);
            }
            if (mc.player != null) {
                captureType(mc.player);
            }
            FlashReplay.LOGGER.debug("Captured entity-data field layouts for {} entity types", CAPTURED.size());
        } catch (Throwable t) {
            // Defensive: never let a capture failure break the tick hook.
            FlashReplay.LOGGER.error("EntityDataLayoutSnapshot.captureFromCurrentLevel failed", t);
        }
    }

    public static void captureType(Entity entity) {
        if (entity == null) return;
        try {
            Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (typeId == null) return;
            // The first layout seen for a type is kept until clearCapture. Later entities of that
            // type are skipped before their data is touched.
            if (CAPTURED.containsKey(typeId)) return;

            SynchedEntityData.DataItem<?>[] items = entity.getEntityData().itemsById;
            int[] layout = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                SynchedEntityData.DataItem<?> item = items[i];
                // Empty slots inside the array still take a position, so every slot index keeps
                // its meaning.
                if (item == null) {
                    layout[i] = NO_TYPE;
                    continue;
                }
                int id;
                try {
                    id = EntityDataSerializers.getSerializedId(item.getAccessor().serializer());
                } catch (Throwable t) {
                    id = NO_TYPE;
                }
                layout[i] = id;
            }
            // The layout is stored only after every slot is filled. If a throw happens midway, the
            // type stays uncaptured and a later sweep retries it.
            CAPTURED.put(typeId, layout);
        } catch (Throwable ignored) {}
    }

    /** Encode the captured layouts to a binary blob suitable for
     *  {@code ZipEntry("entity_data_layouts.bin")}. Returns {@code null} if
     *  nothing was captured or encoding fails. */
    public static byte[] toBytes() {
        if (CAPTURED.isEmpty()) return null;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeInt(MAGIC);
            buf.writeByte(VERSION);
            buf.writeVarInt(CAPTURED.size());
            // ConcurrentHashMap iteration order is unspecified. That is harmless because decode
            // keys every layout by its identifier.
            for (Map.Entry<Identifier, int[]> e : CAPTURED.entrySet()) {
                buf.writeIdentifier(e.getKey());
                int[] layout = e.getValue();
                buf.writeVarInt(layout.length);
                // Every written value is at least 0, and a negative varint would take five bytes.
                // For example, serializer id 4 is written as 5.
                for (int t : layout) buf.writeVarInt(t + 1); // shift NO_TYPE (-1) to 0
            }
            // Nothing has been read from this buffer, so readableBytes is everything written.
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } catch (Throwable t) {
            FlashReplay.LOGGER.error("EntityDataLayoutSnapshot.toBytes failed", t);
            return null;
        } finally {
            // Runs on both the success and the failure path. The returned array is a separate copy
            // and stays valid.
            buf.release();
        }
    }

    /** Decode a previously-encoded blob. Returns an empty map for missing or
     *  unrecognised input; on a read error, returns what was decoded so far. */
    public static Map<Identifier, int[]> decode(byte[] bytes) {
        Map<Identifier, int[]> result = new HashMap<>();
        if (bytes == null || bytes.length == 0) return result;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            int magic = buf.readInt();
            // A foreign or unknown blob yields an empty map rather than an exception.
            if (magic != MAGIC) return result;
            byte version = buf.readByte();
            if (version != VERSION) return result;
            int typeCount = buf.readVarInt();
            for (int i = 0; i < typeCount; i++) {
                Identifier id = buf.readIdentifier();
                int slotCount = buf.readVarInt();
                // Every slot is at least one varint byte, so the count cannot exceed what remains.
                if (slotCount < 0 || slotCount > buf.readableBytes()) {
                    throw new IllegalStateException("Invalid slot count " + slotCount + " for " + id);
                }
                int[] layout = new int[slotCount];
                for (int s = 0; s < slotCount; s++) {
                    layout[s] = buf.readVarInt() - 1; // un-shift
                }
                // If an identifier appears twice, the later layout replaces the earlier one.
                result.put(id, layout);
            }
        } catch (Throwable t) {
            // Entries already put into result survive. A truncated blob gives a partial map.
            FlashReplay.LOGGER.error("EntityDataLayoutSnapshot.decode failed", t);
        } finally {
            buf.release();
        }
        return result;
    }
}
