package com.mivefen.flashreplay.actor;

import com.google.gson.annotations.JsonAdapter;
import com.mivefen.flashreplay.serialization.ActorIdentityTypeAdapter;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Editor actor. Each actor owns its typed tracks by index into {@code EditorScene.keyframeTracks}.
 */
public class Actor {
    /** Stable identity of the actor. */
    public UUID actorId;
    public String displayName;
    public int colour;

    public boolean enabled = true;
    public boolean visible = true;
    public float opacity = 1.0f;
    public boolean hideCape = false;
    public boolean suppressGlint = false;
    public boolean hideNametag = false;
    public int bodyTint = 0xFFFFFFFF;
    public int nametagColor = 0;

    @Nullable
    public String currentEmote = null;
    public boolean emoteLoop = false;

    public int spawnTick = -1;    // -1 = no spawn cut
    public int despawnTick = -1;  // -1 = no removal cut

    /** Entity type id; null or empty means a player. */
    @Nullable
    public String entityTypeId;
    @Nullable
    public String propBlockState;

    @JsonAdapter(ActorIdentityTypeAdapter.class)
    public ActorIdentity identity = new ActorIdentity();

    public ActorTrackGroup tracks = new ActorTrackGroup();

    // --- recorded-entity source model ---
    @Nullable
    public Integer recordedEntityId = null;   // non-null => this actor overrides a recorded entity
    @Nullable
    public UUID recordedEntityUuid = null;    // bound identity; id is fallback only
    public int overrideStartTick = -1;        // -1 = no start bound
    public int overrideEndTick = -1;          // -1 = no end bound

    public Actor() {
    }

    public Actor(UUID actorId, String displayName, int colour) {
        this.actorId = actorId;
        this.displayName = displayName;
        this.colour = colour;
    }

    /** True when this actor overrides a recorded entity. */
    public boolean isRecordedOverride() {
        // Either field alone marks an override. The UUID is the bound identity and the id is only
        // a fallback.
        return recordedEntityId != null || recordedEntityUuid != null;
    }

    /**
     * Matches by UUID first, then by id.
     */
    public boolean matchesRecordedEntity(@Nullable UUID entityUuid, @Nullable Integer entityId) {
        if (!isRecordedOverride()) return false;
        // A matching UUID wins even when the ids differ. A null entityUuid never matches here.
        if (recordedEntityUuid != null && recordedEntityUuid.equals(entityUuid)) return true;
        // The ids are compared as unboxed ints because == on two Integers compares references.
        return entityId != null && recordedEntityId != null
                && recordedEntityId.intValue() == entityId.intValue();
    }

    /** True when inserted/overriding actor should use default player skeleton rendering. */
    public boolean isPlayerType() {
        // A null type id, an empty type id and "minecraft:player" all count as a player.
        return entityTypeId == null || entityTypeId.isEmpty() || "minecraft:player".equals(entityTypeId);
    }

    /**
     * Activity range: inserted actors use spawnTick..despawnTick; entity-override actors use
     * overrideStartTick..overrideEndTick. Negative bounds are open.
     */
    public boolean activeAtTick(int tick) {
        // A disabled actor is inactive at every tick, whatever its range.
        if (!enabled) return false;
        // Override actors ignore spawnTick and despawnTick even when they are set.
        if (isRecordedOverride()) {
            boolean afterStart = overrideStartTick < 0 || tick >= overrideStartTick;
            // Both bounds are inclusive. Start 10 and end 20 make the actor active for ticks 10 to
            // 20, which is 11 ticks.
            boolean beforeEnd = overrideEndTick < 0 || tick <= overrideEndTick;
            return afterStart && beforeEnd;
        }
        boolean afterSpawn = (spawnTick < 0 || tick >= spawnTick);
        boolean beforeDespawn = (despawnTick < 0 || tick <= despawnTick);
        return afterSpawn && beforeDespawn;
    }
}
