package com.mivefen.flashreplay.compat.cpm;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.blob.BlobStore;
import com.mivefen.flashreplay.record.Recorder;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * CPM avatar-state recording via a periodic sweep.
 *
 * <p>Every {@link #SWEEP_INTERVAL_TICKS} client ticks we walk the world's players,
 * capture each player's opaque CPM model-state + gesture bytes through
 * {@link CpmRuntimeAdapter}, and — where they changed since the per-UUID dedupe
 * fingerprint — emit one {@code cpm:avatar-state} row per player.</p>
 *
 * <p>The CPM model/gesture bytes are opaque: this recorder never interprets
 * them.</p>
 *
 * <p>Every entry point bails when no recording is writing or CPM is absent.</p>
 */
public final class CpmRecorder {

    /** Sweep cadence in client ticks. */
    private static final int SWEEP_INTERVAL_TICKS = 10;

    /** Client ticks since the last sweep. */
    private static int tickCounter = 0;

    private CpmRecorder() {}

    /** True only when the recorder exists and is ready to write. */
    public static boolean isRecorderActive() {
        Recorder recorder = FlashReplay.RECORDER;
        return recorder != null && recorder.readyToWrite();
    }

    /**
     * Per-client-tick entry point. Every {@link #SWEEP_INTERVAL_TICKS} it runs
     * the change-deduped scan, provided a recording is writing and CPM is
     * available.
     */
    public static void tick() {
        // The counter runs on every client tick, even while not recording. The first sweep after
        // recording starts can come anywhere from 1 to 10 ticks later.
        tickCounter++;
        if (tickCounter < SWEEP_INTERVAL_TICKS) {
            return;
        }
        // The reset comes before the activity check, so an inactive recorder still uses up the
        // interval. Sweeps run at most once per 10 ticks.
        tickCounter = 0;
        if (!isRecorderActive() || !CpmRuntimeAdapter.isAvailable()) {
            return;
        }
        sweep(false);
    }

    /**
     * Forced keyframe anchor: emit a {@code cpm:avatar-state} row for every live
     * CPM player, bypassing the per-UUID dedupe so the anchor is guaranteed even
     * for an unchanged avatar.
     */
    public static void snapshotAllLiveIntoSnapshot() {
        // Unlike tick(), there is no cadence here; a forced anchor sweeps at once.
        if (!isRecorderActive() || !CpmRuntimeAdapter.isAvailable()) {
            return;
        }
        sweep(true);
    }

    /**
     * Iterate the client level players and emit a {@code cpm:avatar-state} row for
     * each that has CPM avatar bytes, deduped per-UUID unless {@code forced}. A
     * no-op when the client/level is unavailable; any failure aborts the sweep
     * and is logged.
     */
    private static void sweep(boolean forced) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) {
                return;
            }
            // One throwing player ends the loop, so the remaining players miss this sweep.
            for (Player player : mc.level.players()) {
                if (player == null) {
                    continue;
                }
                captureAndSubmit(player, forced);
            }
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn("[Flash Replay] CPM avatar sweep failed: {}", t.toString());
        }
    }

    /**
     * Capture one player's opaque CPM avatar state and submit a blob row when it
     * changed since the dedupe fingerprint (or unconditionally when
     * {@code forced}). Empty captures never produce a row.
     */
    private static void captureAndSubmit(Player player, boolean forced) {
        UUID uuid = player.getUUID();
        if (uuid == null) {
            return;
        }
        CpmAvatarStateBlob blob = captureAvatar(player);
        if (blob == null || blob.isEmpty()) {
            return;
        }
        // shouldEmit stores the new fingerprint before submitAvatar runs, so a failure while
        // submitting still counts as emitted.
        if (!CpmAvatarStore.shouldEmit(uuid, blob, forced)) {
            return;
        }
        submitAvatar(uuid, blob);
    }

    /**
     * Capture one player's opaque CPM avatar state as a
     * {@link CpmAvatarStateBlob} built by {@link CpmAvatarStore#encodeAvatar(byte[],
     * byte[])}. Returns {@code null} when the player has no profile or no CPM
     * state, or when encoding fails.
     */
    public static CpmAvatarStateBlob captureAvatar(Player player) {
        GameProfile profile = CpmRuntimeAdapter.profileOf(player);
        if (profile == null) {
            return null;
        }
        byte[] model = CpmRuntimeAdapter.readModelBytes(profile);
        byte[] gesture = CpmRuntimeAdapter.readGestureBytes(profile);
        // Either section alone is enough to capture; null comes back only when both are empty.
        if ((model == null || model.length == 0) && (gesture == null || gesture.length == 0)) {
            return null;
        }
        try {
            // encodeAvatar drops each oversized section, but the combined bundle can still exceed
            // MAX_BYTES. The blob constructor then throws IllegalArgumentException, which is
            // caught below.
            return CpmAvatarStore.encodeAvatar(model, gesture);
        } catch (RuntimeException oversized) {
            // Bundle exceeded the cap — skip rather than emit a corrupt row.
            FlashReplay.LOGGER.warn(
                    "[Flash Replay] CPM avatar for {} exceeded the blob cap; skipping: {}",
                    player.getUUID(), oversized.toString());
            return null;
        }
    }

    /**
     * Pack a per-UUID blob as a {@code cpm:avatar-state} timeline blob event via
     * {@link BlobStore#emitTimeline}. The encoded single-entry map
     * ({@code uuid → blob}) is written as the chunk payload.
     */
    public static void submitAvatar(UUID uuid, CpmAvatarStateBlob blob) {
        // This uses the same empty rule as shouldEmit, so a direct caller cannot write an empty
        // row.
        if (uuid == null || blob == null || blob.isEmpty()) {
            return;
        }
        // The map always holds one entry; the handler's map codec is reused for a single player.
        Map<UUID, CpmAvatarStateBlob> single = new LinkedHashMap<>();
        single.put(uuid, blob);
        // The payload is encoded once, outside the lambda, so encoding errors surface here and the
        // writer only copies ready bytes.
        byte[] payload = CpmStateBlobHandler.encode(single);
        BlobStore.emitTimeline(CpmStateBlobHandler.STORE_KEY, CpmStateBlobHandler.SCHEMA_VERSION,
                buf -> buf.writeBytes(payload));
    }

    /**
     * Capture the opaque CPM avatar state for every live CPM player into a map.
     * A player without CPM state is omitted.
     */
    public static Map<UUID, CpmAvatarStateBlob> snapshotAllLiveAvatars() {
        // The map is empty, never null, when CPM or the level is unavailable. Entries keep level
        // iteration order.
        Map<UUID, CpmAvatarStateBlob> avatars = new LinkedHashMap<>();
        if (!CpmRuntimeAdapter.isAvailable()) {
            return avatars;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) {
                return avatars;
            }
            for (Entity entity : mc.level.players()) {
                if (!(entity instanceof Player player)) {
                    continue;
                }
                UUID uuid = player.getUUID();
                if (uuid == null) {
                    continue;
                }
                CpmAvatarStateBlob blob = captureAvatar(player);
                if (blob != null && !blob.isEmpty()) {
                    avatars.put(uuid, blob);
                }
            }
        } catch (Throwable t) {
            // A failure partway through still returns the avatars gathered so far.
            FlashReplay.LOGGER.warn("[Flash Replay] CPM avatar snapshot sweep failed: {}", t.toString());
        }
        return avatars;
    }
}
