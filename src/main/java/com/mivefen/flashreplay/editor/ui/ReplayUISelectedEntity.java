package com.mivefen.flashreplay.editor.ui;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The entity last picked in the replay frame (or from a list), with the modifier keys held when it
 * was picked. Every pick bumps a sequence number, so readers can tell a new pick of the same
 * entity from no pick at all.
 */
final class ReplayUISelectedEntity {
    @Nullable
    private static UUID selectedEntity = null;
    private static boolean ctrl = false;
    private static boolean shift = false;
    private static long sequence = 0L;

    private ReplayUISelectedEntity() {}

    static void setSelectedEntity(@Nullable UUID uuid, boolean ctrlDown, boolean shiftDown) {
        selectedEntity = uuid;
        ctrl = ctrlDown;
        shift = shiftDown;
        sequence++;
    }

    @Nullable
    static UUID selectedEntity() {
        return selectedEntity;
    }

    static boolean ctrl() {
        return ctrl;
    }

    static boolean shift() {
        return shift;
    }

    static long sequence() {
        return sequence;
    }

    /** Forgets the pick (e.g. when the replay closes); the sequence keeps counting. */
    static void clear() {
        setSelectedEntity(null, false, false);
    }
}
