/*
 * Picks a clip type from a replay's markers. Any HIGHLIGHT marker wins at once; otherwise any
 * SAVE_LAST marker gives SAVE_LAST. Null metadata, no markers, or only other marker types give
 * null.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;

import org.jetbrains.annotations.Nullable;

final class CaptureClipTypeInference {
    private CaptureClipTypeInference() {
    }

    @Nullable
    static CaptureClipRecord.ClipType fromMetadata(ReplayMetadata metadata) {
        if (metadata == null || metadata.replayMarkers.isEmpty()) {
            return null;
        }

        boolean hasSaveLast = false;
        for (ReplayMarker marker : metadata.replayMarkers.values()) {
            if (marker.type() == ReplayMarker.MarkerType.HIGHLIGHT) {
                // Returning at the first highlight makes the result independent of marker order.
                return CaptureClipRecord.ClipType.HIGHLIGHT;
            }
            if (marker.type() == ReplayMarker.MarkerType.SAVE_LAST) {
                hasSaveLast = true;
            }
        }
        return hasSaveLast ? CaptureClipRecord.ClipType.SAVE_LAST : null;
    }
}
