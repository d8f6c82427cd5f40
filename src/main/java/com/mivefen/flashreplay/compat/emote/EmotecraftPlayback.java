package com.mivefen.flashreplay.compat.emote;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Playback cache + applicator. Replays cached emotes onto live entities once per cached event.
 *
 * <p>Two roles sharing one cache:</p>
 * <ol>
 *   <li><b>Recorded events</b> — {@link #cache}/{@link #applyToEntity} apply each recorded emote to the
 *       matching {@link Entity} when it is seen.</li>
 *   <li><b>Actor-authored</b> — {@link #applyActorEmote} applies an actor's own emote state through the
 *       same applicator; such entities are exempt from the seek reset.</li>
 * </ol>
 *
 * <p>Applied emotes are not re-applied each tick; an entity is only touched again once its cached
 * event changes or a seek/reset clears it.</p>
 */
public final class EmotecraftPlayback {

    /** Entity UUID → most recent cached event. */
    private static final Map<UUID, ReplayEmoteEvent> ACTIVE_BY_UUID = new ConcurrentHashMap<>();
    /** Entity UUID → emote id successfully applied; prevents re-applying the same emote. */
    private static final Map<UUID, String> APPLIED_BY_UUID = new ConcurrentHashMap<>();
    /**
     * Entity UUIDs driven by {@link #applyActorEmote}. seekTo() skips resetting these.
     */
    private static final Set<UUID> ACTOR_AUTHORED = ConcurrentHashMap.newKeySet();

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/emotecraft");
    /**
     * -1 means no tick has been seen yet. applyActorEmote turns it into a start tick of 0.
     */
    private static volatile int lastSeenTick = -1;
    private static volatile boolean LOGGED_FAIL = false;

    private EmotecraftPlayback() {
    }

    /** Add or replace the cached emote; a blank emote id clears it. */
    public static void cache(ReplayEmoteEvent event) {
        if (event == null) return;
        UUID uuid = parseUuid(event.entityUuid());
        if (uuid == null) return;
        if (event.emoteId().isBlank()) {
            ACTIVE_BY_UUID.remove(uuid);
            APPLIED_BY_UUID.remove(uuid);
            return;
        }
        ACTIVE_BY_UUID.put(uuid, event);
        // Dropping the applied marker makes applyToEntity play the new event, even when its emote
        // id matches the one already shown.
        APPLIED_BY_UUID.remove(uuid); // allow fresh apply
    }

    /** Apply the cached emote (if any) onto the entity. */
    public static void applyToEntity(Entity entity) {
        if (entity == null || !EmotecraftApi.isAvailable()) return;
        UUID uuid = entity.getUUID();
        if (uuid == null) return;
        ReplayEmoteEvent event = ACTIVE_BY_UUID.get(uuid);
        if (event == null) return;
        // Only the id is compared. Entities already showing this id are skipped until cache() or a
        // seek clears the marker.
        if (event.emoteId().equals(APPLIED_BY_UUID.get(uuid))) return; // already applied
        try {
            if (EmotecraftApi.playEmote(entity, event.emoteId(), event.loop())) {
                // The marker is set only on success, so a refused or failed play is retried on the
                // next call.
                APPLIED_BY_UUID.put(uuid, event.emoteId());
            }
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] Failed to apply recorded emote for {}: {}", uuid, t.toString());
                LOGGED_FAIL = true;
            }
        }
    }

    /**
     * Apply an authored emote directly to {@code entity}. If {@code emoteId} is null/blank, a previously
     * authored emote is cleared instead (stopping it if it had been applied). Safe to call when the entity
     * or the shim is unavailable.
     */
    public static void applyActorEmote(Entity entity, String emoteId, boolean loop) {
        if (entity == null) return;
        UUID uuid = entity.getUUID();
        if (uuid == null) return;
        if (emoteId != null && !emoteId.isBlank()) {
            // Mark authored before caching so seekTo() never resets this actor's emote.
            ACTOR_AUTHORED.add(uuid);
            // startTick is the last seen tick (or 0).
            cache(new ReplayEmoteEvent(uuid.toString(), emoteId, lastSeenTick < 0 ? 0 : lastSeenTick, 0, loop));
            applyToEntity(entity);
            return;
        }
        // Only emotes authored through this method are cleared. A recorded emote cached for an
        // entity that is not authored is left alone.
        if (ACTOR_AUTHORED.remove(uuid)) {
            // Stop the emote only if one was actually applied.
            if (APPLIED_BY_UUID.remove(uuid) != null) {
                EmotecraftApi.stopEmote(entity);
            }
            ACTIVE_BY_UUID.remove(uuid);
        }
    }

    /**
     * Drop cached state for entities whose event should reset on this seek
     * (see {@link ReplayEmoteEvent#shouldResetOnSeek}).
     */
    public static void seekTo(int fromTick, int toTick) {
        lastSeenTick = toTick;
        // ConcurrentHashMap iteration is weakly consistent, so removing entries inside this loop
        // is allowed.
        for (Map.Entry<UUID, ReplayEmoteEvent> e : ACTIVE_BY_UUID.entrySet()) {
            UUID uuid = e.getKey();
            // Authored actors are exempt from the seek reset.
            if (ACTOR_AUTHORED.contains(uuid)) continue;
            ReplayEmoteEvent event = e.getValue();
            if (event != null && event.shouldResetOnSeek(fromTick, toTick)) {
                ACTIVE_BY_UUID.remove(uuid);
                APPLIED_BY_UUID.remove(uuid);
            }
        }
    }

    public static void noteTick(int tick) {
        lastSeenTick = tick;
    }

    public static ReplayEmoteEvent cachedEmote(UUID uuid) {
        return uuid == null ? null : ACTIVE_BY_UUID.get(uuid);
    }

    /** Reset everything. */
    public static void reset() {
        // LOGGED_FAIL is not cleared here, so the apply-failure warning stays suppressed after the
        // first one.
        ACTIVE_BY_UUID.clear();
        APPLIED_BY_UUID.clear();
        ACTOR_AUTHORED.clear();
        lastSeenTick = -1;
    }

    /** Visible-for-test hook: flag a uuid as actor-authored (excluded from seek reset). */
    /* package */ static void markActorAuthoredForTest(UUID uuid) {
        if (uuid != null) ACTOR_AUTHORED.add(uuid);
    }

    /** Visible-for-test read of the actor-authored set membership. */
    /* package */ static boolean isActorAuthoredForTest(UUID uuid) {
        return uuid != null && ACTOR_AUTHORED.contains(uuid);
    }

    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
