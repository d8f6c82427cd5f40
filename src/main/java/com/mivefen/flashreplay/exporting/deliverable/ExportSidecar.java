/*
 * Describes one sidecar file by its kind, a path and a schema version.
 */
package com.mivefen.flashreplay.exporting.deliverable;

public record ExportSidecar(
        Kind kind,
        String path,
        int schemaVersion) {
    public enum Kind { CAMERA_PATH_JSON, OTIO, GLTF, AE_JSX, VFX_JSON, DIAGNOSTICS_JSON }
}
