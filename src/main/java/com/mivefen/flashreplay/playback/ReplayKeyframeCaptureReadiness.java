/*
 * A captured keyframe counts as restorable only when blob readiness exists and reports exact-seek
 * ready, and the payload passes the minimum-restore check for the codec's current format.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.compat.blob.BlobStore;
import com.mivefen.flashreplay.playback.seek.KeyframePayloadCodec;
import com.mivefen.flashreplay.playback.seek.KeyframePayloadReadiness;

final class ReplayKeyframeCaptureReadiness {
    private ReplayKeyframeCaptureReadiness() {}

    static boolean isCapturedKeyframeRestorable(byte[] encodedPayload, BlobStore.SnapshotReadiness blobReadiness) {
        return blobReadiness != null
                && blobReadiness.exactSeekReady()
                && KeyframePayloadReadiness.hasMinimumRestorePayload(KeyframePayloadCodec.FORMAT_VERSION, encodedPayload);
    }
}
