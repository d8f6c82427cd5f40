/*
 * Captures the client's current Sable sub-level state and emits it as a timeline blob, but only
 * when a recorder exists, is ready to write and Sable is loaded.
 */
package com.mivefen.flashreplay.compat.sable;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.blob.BlobStore;
import com.mivefen.flashreplay.record.Recorder;

import java.util.List;

final class SableSubLevelRecorder {
    private SableSubLevelRecorder() {
    }

    static void snapshotAllLiveIntoSnapshot() {
        Recorder recorder = FlashReplay.RECORDER;
        if (recorder == null || !recorder.readyToWrite() || !SableSubLevelPayloads.isSableRuntimePresent()) {
            return;
        }

        // A failed or empty capture still encodes and emits a blob with count zero.
        List<byte[]> payloads = SableSubLevelPayloads.captureClientSnapshotPayloads();
        byte[] encoded = SableSubLevelPayloads.encode(payloads);
        BlobStore.emitTimeline(
                SableSubLevelPayloads.STORE_KEY,
                SableSubLevelPayloads.SCHEMA_VERSION,
                buf -> buf.writeBytes(encoded));
    }
}
