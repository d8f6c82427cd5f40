/*
 * Lists the state families a manifest can name, each with a fixed numeric id used in the encoded
 * bytes. requiredLiveWorldSources returns every constant, so adding a constant makes every
 * manifest lacking it incomplete.
 */
package com.mivefen.flashreplay.playback.seek;

import java.util.EnumSet;

/**
 * State families a keyframe snapshot manifest can report; a complete
 * live-world manifest must list all of them.
 */
public enum KeyframeSnapshotSource {
    /**
     * These ids, not ordinals, are what manifests store, so changing one alters how existing
     * encoded manifests decode.
     */
    CONFIGURATION(1),
    LOGIN(2),
    LOCAL_PLAYER(3),
    PLAYER_INFO(4),
    OVERLAY(5),
    SCOREBOARD(6),
    LEVEL_INFO(7),
    CHUNKS(8),
    HOTBAR_STATS(9),
    ENTITIES(10),
    MAP_DATA(11),
    CUSTOM_GAME_PACKETS(12);

    private final int id;

    KeyframeSnapshotSource(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static EnumSet<KeyframeSnapshotSource> requiredLiveWorldSources() {
        return EnumSet.allOf(KeyframeSnapshotSource.class);
    }

    /**
     * Unknown ids throw here rather than mapping to a default. Manifest decoding fails as a
     * result, and isCompleteLiveWorldManifest reports false.
     */
    static KeyframeSnapshotSource fromId(int id) {
        for (KeyframeSnapshotSource source : values()) {
            if (source.id == id) return source;
        }
        throw new IllegalArgumentException("Unknown keyframe snapshot source id: " + id);
    }
}
