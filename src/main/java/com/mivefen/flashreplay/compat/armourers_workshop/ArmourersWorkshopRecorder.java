package com.mivefen.flashreplay.compat.armourers_workshop;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.io.ReplayWriter;
import com.mivefen.flashreplay.record.Recorder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Periodic sweep: walks every player entity in the client level and snapshots its
 * locally-visible wardrobe, emitting a {@link ActionArmourersWorkshopWardrobe} event.
 * <p>
 * The sweep runs every {@value #SWEEP_INTERVAL_TICKS} ticks.
 */
public final class ArmourersWorkshopRecorder {

    private static final int SWEEP_INTERVAL_TICKS = 10;

    /** Cap on number of embedded skins per event. */
    private static final int MAX_SKINS = 256;

    private ArmourersWorkshopRecorder() {}

    private static int tickCounter = 0;

    public static boolean isRecorderActive() {
        Recorder r = FlashReplay.RECORDER;
        return r != null && r.readyToWrite();
    }

    /** Called from the client-side tick hook. */
    public static void tick() {
        tickCounter++;
        // With an interval of 10, the sweep runs on every 10th call: the counter reaches 10 and
        // resets to 0. The counter keeps advancing while not recording, so the first sweep after
        // recording starts comes 1 to 10 ticks later.
        if (tickCounter < SWEEP_INTERVAL_TICKS) return;
        tickCounter = 0;
        if (!isRecorderActive()) return;

        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            ClientLevel level = mc.level;
            if (level == null) return;

            for (Entity e : level.entitiesForRendering()) {
                if (e == null) continue;
                // Only players are snapshotted; other rendered entities are skipped.
                if (!(e instanceof Player)) continue;
                ArmourersWorkshopWardrobe.snapshotLiveAndEmit(e);
            }
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn("[Flash Replay] AW wardrobe sweep failed: {}", t.toString());
        }
    }

    /**
     * Unconditional snapshot anchor. Walks every player entity and submits a wardrobe event
     * for each with whatever wardrobe data is currently locally available.
     */
    public static void snapshotAllLiveIntoSnapshot() {
        if (!isRecorderActive()) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            ClientLevel level = mc.level;
            if (level == null) return;
            for (Entity e : level.entitiesForRendering()) {
                if (e == null) continue;
                if (!(e instanceof Player)) continue;
                // Uses the forced variant, unlike the periodic sweep and onWardrobeSyncPacket.
                ArmourersWorkshopWardrobe.snapshotLiveAndEmitForced(e);
            }
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn("[Flash Replay] AW wardrobe snapshot-anchor sweep failed: {}", t.toString());
        }
    }

    /**
     * Re-snapshots the given player right away instead of waiting for the next sweep.
     * Any failure is swallowed.
     */
    public static void onWardrobeSyncPacket(Entity player) {
        if (player == null) return;
        try {
            ArmourersWorkshopWardrobe.snapshotLiveAndEmit(player);
        } catch (Throwable ignored) {}
    }

    /**
     * Enqueue a {@link ActionArmourersWorkshopWardrobe} into the recorder. The payload bundles
     * the wardrobe NBT with an optional list of {@code (identifier, skin bytes)} so playback
     * can seed the skins before applying the wardrobe.
     *
     * @param uuid          target player
     * @param displayName   player display name; "" if null
     * @param nbt           prepared NBT (copied before handing off so later mutation is safe)
     * @param skinBytes     identifier → skin bytes. May be {@code null} or empty to write a
     *                      trailer-less packet.
     */
    public static void submitWardrobe(UUID uuid, String displayName, CompoundTag nbt, Map<String, byte[]> skinBytes) {
        // A missing UUID or NBT silently drops the event.
        if (uuid == null || nbt == null) return;
        Recorder r = FlashReplay.RECORDER;
        // Rechecked here because this method is also reachable outside the sweep, for example from
        // onWardrobeSyncPacket.
        if (r == null || !r.readyToWrite()) return;

        // Copy the NBT now so the deferred encoder reads a frozen snapshot.
        final CompoundTag snapshot = nbt.copy();
        final String name = displayName != null ? displayName : "";
        // Shallow-copy the skin map so later mutations by the caller don't affect the encoder.
        final Map<String, byte[]> skins = skinBytes != null ? new LinkedHashMap<>(skinBytes) : Map.of();
        // Encoding is deferred to the recorder's task, which is why the inputs are frozen above.
        r.submitCustomTask(writer -> encode(writer, uuid, name, snapshot, skins));
    }

    private static void encode(ReplayWriter writer, UUID uuid, String name, CompoundTag snapshot, Map<String, byte[]> skins) {
        writer.startAction(ActionArmourersWorkshopWardrobe.INSTANCE);
        try {
            RegistryFriendlyByteBuf buf = writer.friendlyByteBuf();
            buf.writeUUID(uuid);
            buf.writeUtf(name);
            buf.writeNbt(snapshot);

            // Skin trailer: varInt count + for each (identifier, byte[]): Utf + varInt length + bytes.
            // Omitted entirely when there are no skins; the reader treats a missing trailer as no skins.
            if (skins.isEmpty()) return;
            // With more than 256 skins, the count is written as 256 and only the first 256 entries
            // in map order are written; the rest are dropped. This matches the reader's MAX_SKINS.
            int count = Math.min(skins.size(), MAX_SKINS);
            buf.writeVarInt(count);
            int written = 0;
            for (Map.Entry<String, byte[]> e : skins.entrySet()) {
                // Post-increment, so entries 0 to count-1 are written before the break.
                if (written++ >= count) break;
                buf.writeUtf(e.getKey());
                byte[] b = e.getValue();
                // An empty array or one over 8 MiB is still written here, but the reader stops
                // parsing the trailer at that entry.
                buf.writeVarInt(b.length);
                buf.writeBytes(b);
            }
        } finally {
            // Runs even if a write throws, so the action is always closed.
            writer.finishAction(ActionArmourersWorkshopWardrobe.INSTANCE);
        }
    }
}
