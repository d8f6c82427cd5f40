/*
 * Checks that a JSON object is an OTIO Timeline.1 with a global start time and a Stack.1 tracks
 * object. It then serializes the object through OtioTimelineExporter and writes it to
 * exports/sidecars/<deliverableId>.otio under dataRoot. It returns an ExportSidecar of kind OTIO
 * with version 1. Any failed check throws IllegalArgumentException before the file is touched.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.exporting.interchange.OtioTimelineExporter;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public final class OtioSidecarWriter {
    private static final String SIDECAR_DIR = "exports/sidecars/";
    private static final String OTIO_SUFFIX = ".otio";

    private OtioSidecarWriter() {
    }

    public static ExportSidecar write(Path dataRoot, UUID deliverableId, JsonObject timeline) throws IOException {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(timeline, "timeline");
        validateTimeline(timeline);
        String relativePath = SIDECAR_DIR + deliverableId + OTIO_SUFFIX;
        ExportSidecar sidecar = new ExportSidecar(ExportSidecar.Kind.OTIO, relativePath, 1);
        DurableFiles.writeTextAtomically(dataRoot.resolve(relativePath), OtioTimelineExporter.toJson(timeline));
        return sidecar;
    }

    private static void validateTimeline(JsonObject timeline) {
        // The top-level OTIO_SCHEMA must be exactly "Timeline.1".
        if (!hasString(timeline, "OTIO_SCHEMA", "Timeline.1")) {
            throw new IllegalArgumentException("OTIO sidecar must be a Timeline.1 document");
        }
        // Only the key's presence is checked, not its type or value.
        if (!timeline.has("global_start_time")) {
            throw new IllegalArgumentException("OTIO timeline must declare global_start_time");
        }
        // tracks must be an object whose own OTIO_SCHEMA is "Stack.1"; the tracks inside the stack
        // are not inspected.
        if (!timeline.has("tracks")
            || !timeline.get("tracks").isJsonObject()
            || !hasString(timeline.getAsJsonObject("tracks"), "OTIO_SCHEMA", "Stack.1")) {
            throw new IllegalArgumentException("OTIO timeline must contain a Stack.1 tracks object");
        }
    }

    /**
     * Matches only a primitive whose string form equals the value; a missing key, an object, an
     * array or JSON null fails.
     */
    private static boolean hasString(JsonObject object, String key, String value) {
        return object.has(key) && object.get(key).isJsonPrimitive() && value.equals(object.get(key).getAsString());
    }
}
