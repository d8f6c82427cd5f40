/*
 * Checks a VFX timeline JSON object for the expected schema version and a tracks array, then
 * pretty-prints it with FlashReplayGson.PRETTY. The result is written to
 * exports/sidecars/<deliverableId>.vfx.json under dataRoot. It returns an ExportSidecar of kind
 * VFX_JSON whose version is SCHEMA_VERSION. A failed check throws IllegalArgumentException before
 * anything is written.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public final class VfxSidecarWriter {
    /**
     * Required in the input and recorded in the returned sidecar, so both always carry the same
     * number.
     */
    public static final int SCHEMA_VERSION = 1;
    private static final String SIDECAR_DIR = "exports/sidecars/";
    private static final String VFX_SUFFIX = ".vfx.json";

    private VfxSidecarWriter() {
    }

    public static ExportSidecar write(Path dataRoot, UUID deliverableId, JsonObject timeline) throws IOException {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(timeline, "timeline");
        validateTimeline(timeline);
        String relativePath = SIDECAR_DIR + deliverableId + VFX_SUFFIX;
        ExportSidecar sidecar = new ExportSidecar(ExportSidecar.Kind.VFX_JSON, relativePath, SCHEMA_VERSION);
        DurableFiles.writeTextAtomically(dataRoot.resolve(relativePath), FlashReplayGson.PRETTY.toJson(timeline));
        return sidecar;
    }

    private static void validateTimeline(JsonObject timeline) {
        // With Gson, a string primitive "1" also passes because getAsInt parses it.
        if (!timeline.has("schemaVersion")
            || !timeline.get("schemaVersion").isJsonPrimitive()
            || timeline.get("schemaVersion").getAsInt() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("VFX sidecar must declare schemaVersion " + SCHEMA_VERSION);
        }
        // Only the type is checked, so an empty tracks array passes.
        if (!timeline.has("tracks") || !timeline.get("tracks").isJsonArray()) {
            throw new IllegalArgumentException("VFX sidecar must contain a tracks array");
        }
    }
}
