/*
 * Checks After Effects script text with plain substring tests, then writes it unchanged to
 * exports/sidecars/<deliverableId>.camera.jsx under dataRoot. It returns an ExportSidecar of kind
 * AE_JSX with version 1, and throws IllegalArgumentException before writing when a check fails.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public final class JsxCameraSidecarWriter {
    private static final String SIDECAR_DIR = "exports/sidecars/";
    private static final String JSX_SUFFIX = ".camera.jsx";

    private JsxCameraSidecarWriter() {
    }

    public static ExportSidecar write(Path dataRoot, UUID deliverableId, String jsx) throws IOException {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(jsx, "jsx");
        validateJsx(jsx);
        String relativePath = SIDECAR_DIR + deliverableId + JSX_SUFFIX;
        ExportSidecar sidecar = new ExportSidecar(ExportSidecar.Kind.AE_JSX, relativePath, 1);
        DurableFiles.writeTextAtomically(dataRoot.resolve(relativePath), jsx);
        return sidecar;
    }

    private static void validateJsx(String jsx) {
        // Rejects empty and whitespace-only text.
        if (jsx.isBlank()) {
            throw new IllegalArgumentException("After Effects sidecar must not be blank");
        }
        // The substrings may appear anywhere in the text; the script is not parsed.
        if (!jsx.contains("app.beginUndoGroup") || !jsx.contains("addCamera")) {
            throw new IllegalArgumentException("After Effects sidecar must build a camera in an undo group");
        }
    }
}
