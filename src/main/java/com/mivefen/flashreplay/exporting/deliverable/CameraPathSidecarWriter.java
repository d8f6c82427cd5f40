/*
 * Writes a camera-path document as JSON under the data root and returns an ExportSidecar that
 * points at the file by its path relative to that root. The sidecar record is built before the
 * write, and the write is the only step that can throw IOException.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.cinematic.camera.path.CameraPathDocument;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathJsonExporter;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * Writes the camera-path JSON sidecar for a deliverable.
 */
public final class CameraPathSidecarWriter {
    private static final String SIDECAR_DIR = "exports/sidecars/";
    private static final String CAMERA_PATH_SUFFIX = ".camera-path.json";

    private CameraPathSidecarWriter() {
    }

    public static ExportSidecar write(Path dataRoot, UUID deliverableId, CameraPathDocument document) throws IOException {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(document, "document");
        // The path stays relative so the returned sidecar is independent of dataRoot; a
        // deliverable id u yields exports/sidecars/u.camera-path.json.
        String relativePath = SIDECAR_DIR + deliverableId + CAMERA_PATH_SUFFIX;
        ExportSidecar sidecar = new ExportSidecar(ExportSidecar.Kind.CAMERA_PATH_JSON, relativePath, 0);
        // The JSON is produced in full by CameraPathJsonExporter before DurableFiles writes it to
        // the resolved absolute path.
        DurableFiles.writeTextAtomically(dataRoot.resolve(relativePath), CameraPathJsonExporter.toJson(document));
        return sidecar;
    }
}
