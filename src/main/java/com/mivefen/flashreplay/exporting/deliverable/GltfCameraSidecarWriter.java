/*
 * Checks the shape of a glTF camera JSON object, serializes it with GltfCameraPathExporter and
 * writes it to exports/sidecars/<deliverableId>.camera.gltf under dataRoot. It returns an
 * ExportSidecar of kind GLTF with version 1. Validation runs before the write, so bad input throws
 * IllegalArgumentException and nothing is written.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.exporting.interchange.GltfCameraPathExporter;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public final class GltfCameraSidecarWriter {
    private static final String SIDECAR_DIR = "exports/sidecars/";
    private static final String GLTF_SUFFIX = ".camera.gltf";

    private GltfCameraSidecarWriter() {
    }

    public static ExportSidecar write(Path dataRoot, UUID deliverableId, JsonObject gltf) throws IOException {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(deliverableId, "deliverableId");
        Objects.requireNonNull(gltf, "gltf");
        validateGltf(gltf);
        // The forward-slash path is resolved against dataRoot, so each deliverable id maps to
        // exactly one file name.
        String relativePath = SIDECAR_DIR + deliverableId + GLTF_SUFFIX;
        // Built before the write but returned only if the write does not throw; an IOException
        // propagates to the caller.
        ExportSidecar sidecar = new ExportSidecar(ExportSidecar.Kind.GLTF, relativePath, 1);
        DurableFiles.writeTextAtomically(dataRoot.resolve(relativePath), GltfCameraPathExporter.toJson(gltf));
        return sidecar;
    }

    private static void validateGltf(JsonObject gltf) {
        // asset must be an object whose version is the string "2.0".
        if (!gltf.has("asset")
            || !gltf.get("asset").isJsonObject()
            || !hasString(gltf.getAsJsonObject("asset"), "version", "2.0")) {
            throw new IllegalArgumentException("glTF sidecar must declare asset.version 2.0");
        }
        // Only checks that the three members are arrays, so empty arrays pass and their entries
        // are never inspected.
        if (!gltf.has("nodes")
            || !gltf.get("nodes").isJsonArray()
            || !gltf.has("cameras")
            || !gltf.get("cameras").isJsonArray()
            || !gltf.has("animations")
            || !gltf.get("animations").isJsonArray()) {
            throw new IllegalArgumentException("glTF sidecar must include nodes, cameras, and animations");
        }
    }

    private static boolean hasString(JsonObject object, String key, String value) {
        // Requires a JSON primitive whose string form equals the value exactly; objects, arrays
        // and JSON null fail.
        return object.has(key) && object.get(key).isJsonPrimitive() && value.equals(object.get(key).getAsString());
    }
}
