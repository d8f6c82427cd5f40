/*
 * Carries the optional sidecar payloads for one export. A null field means
 * ExportSidecarBundleWriter writes no sidecar of that kind, and the four-argument constructor
 * leaves the VFX timeline null.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathDocument;

import org.jetbrains.annotations.Nullable;

public record ExportSidecarBundle(
        @Nullable CameraPathDocument cameraPathJson,
        @Nullable JsonObject otioTimeline,
        @Nullable JsonObject gltfCamera,
        @Nullable String aeJsx,
        @Nullable JsonObject vfxTimeline) {
    public ExportSidecarBundle(
            @Nullable CameraPathDocument cameraPathJson,
            @Nullable JsonObject otioTimeline,
            @Nullable JsonObject gltfCamera,
            @Nullable String aeJsx) {
        this(cameraPathJson, otioTimeline, gltfCamera, aeJsx, null);
    }
}
