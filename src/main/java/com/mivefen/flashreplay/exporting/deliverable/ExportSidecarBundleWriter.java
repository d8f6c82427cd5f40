/*
 * Writes each non-null part of a sidecar bundle through its kind-specific writer, in a fixed
 * order, and returns the descriptors those writers produce. If any writer fails, the files written
 * so far are deleted before the failure is rethrown.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class ExportSidecarBundleWriter {
    private ExportSidecarBundleWriter() {}

    public static List<ExportSidecar> write(
            Path dataRoot,
            UUID deliverableId,
            ExportSidecarBundle bundle) throws IOException {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(bundle, "bundle");
        List<ExportSidecar> sidecars = new ArrayList<>();
        // A descriptor is added only after its writer returns, so on failure the list names
        // exactly the files completed before the failing one. Anything the failing writer itself
        // left behind is not in the list.
        try {
            if (bundle.cameraPathJson() != null) {
                sidecars.add(CameraPathSidecarWriter.write(dataRoot, deliverableId, bundle.cameraPathJson()));
            }
            if (bundle.otioTimeline() != null) {
                sidecars.add(OtioSidecarWriter.write(dataRoot, deliverableId, bundle.otioTimeline()));
            }
            if (bundle.gltfCamera() != null) {
                sidecars.add(GltfCameraSidecarWriter.write(dataRoot, deliverableId, bundle.gltfCamera()));
            }
            if (bundle.aeJsx() != null) {
                sidecars.add(JsxCameraSidecarWriter.write(dataRoot, deliverableId, bundle.aeJsx()));
            }
            if (bundle.vfxTimeline() != null) {
                sidecars.add(VfxSidecarWriter.write(dataRoot, deliverableId, bundle.vfxTimeline()));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a non-I/O failure also triggers the rollback,
            // and the original exception is rethrown unchanged.
            deleteWrittenSidecars(dataRoot, sidecars);
            throw e;
        }
        // The returned list is unmodifiable.
        return List.copyOf(sidecars);
    }

    private static void deleteWrittenSidecars(Path dataRoot, List<ExportSidecar> sidecars) {
        for (ExportSidecar sidecar : sidecars) {
            try {
                // Each sidecar path is resolved against dataRoot here, so it is treated as
                // relative to that root.
                Files.deleteIfExists(dataRoot.resolve(sidecar.path()));
            } catch (IOException ignored) {
                // Rollback is best-effort; the original I/O failure is the useful error.
            }
        }
    }
}
