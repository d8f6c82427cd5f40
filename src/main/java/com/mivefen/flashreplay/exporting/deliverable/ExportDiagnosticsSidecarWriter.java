/*
 * Builds and writes a per-deliverable diagnostics JSON file for support intake. sidecarFor maps a
 * deliverable id to a fixed relative path. write resolves that path under the data root and stores
 * the text from toJson atomically. toJson serializes the deliverable record, minus any diagnostics
 * sidecar entries, and adds a schema version and a "support" object. That object combines runtime
 * versions, each falling back to "unknown", with encoding and validation details taken from the
 * deliverable.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.neoforged.fml.ModList;

/**
 * Writes the separate diagnostics/support sidecar for an export deliverable.
 */
public final class ExportDiagnosticsSidecarWriter {

	public static final int SCHEMA_VERSION = 0;

	private static final String SIDECAR_DIR = "exports/sidecars/";
	private static final String DIAGNOSTICS_SUFFIX = ".diagnostics.json";

	private ExportDiagnosticsSidecarWriter() {
	}

	/**
	 * Deterministic diagnostics sidecar descriptor for {@code deliverableId}.
	 */
	public static ExportSidecar sidecarFor(UUID deliverableId) {
		Objects.requireNonNull(deliverableId, "deliverableId");
		// The path depends only on the id, e.g. exports/sidecars/<uuid>.diagnostics.json, so
		// writing again for the same deliverable targets the same file.
		return new ExportSidecar(ExportSidecar.Kind.DIAGNOSTICS_JSON, SIDECAR_DIR + deliverableId + DIAGNOSTICS_SUFFIX, SCHEMA_VERSION);
	}

	/**
	 * Write diagnostics JSON for {@code deliverable} under the data root and return its sidecar descriptor.
	 */
	public static ExportSidecar write(Path dataRoot, ExportDeliverable deliverable) throws IOException {
		Objects.requireNonNull(dataRoot, "dataRoot");
		Objects.requireNonNull(deliverable, "deliverable");
		ExportSidecar sidecar = sidecarFor(deliverable.deliverableId());
		// The stored path is relative, so it is resolved against the data root here; the JSON is
		// built before the write starts, so an exception during serialization leaves nothing
		// written.
		DurableFiles.writeTextAtomically(dataRoot.resolve(sidecar.path()), toJson(deliverable));
		return sidecar;
	}

	/**
	 * Serialize a normal deliverable record plus diagnostics/support metadata for support intake.
	 */
	public static String toJson(ExportDeliverable deliverable) {
		// Diagnostics sidecar descriptors are filtered out of the serialized copy, so the document
		// never lists a diagnostics sidecar, including its own entry; the support block below
		// still reads the original deliverable.
		ExportDeliverable sidecarDocument = deliverable.withSidecars(nonDiagnosticsSidecars(deliverable));
		// The record is turned into a JSON tree first so extra top-level properties can sit beside
		// its own fields before the final pretty print.
		JsonObject root = FlashReplayGson.PRETTY.toJsonTree(sidecarDocument).getAsJsonObject();
		root.addProperty("diagnosticsSidecarSchemaVersion", SCHEMA_VERSION);
		root.add("support", supportSnapshot(deliverable));
		return FlashReplayGson.PRETTY.toJson(root);
	}

	private static List<ExportSidecar> nonDiagnosticsSidecars(ExportDeliverable deliverable) {
		return deliverable.sidecars().stream()
			.filter(sidecar -> sidecar.kind() != ExportSidecar.Kind.DIAGNOSTICS_JSON)
			.toList();
	}

	private static JsonObject supportSnapshot(ExportDeliverable deliverable) {
		JsonObject support = new JsonObject();
		RuntimeVersions versions = runtimeVersions();
		support.addProperty("modVersion", versions.modVersion());
		support.addProperty("minecraftVersion", versions.minecraftVersion());
		support.addProperty("neoForgeVersion", versions.neoForgeVersion());

		ExportDiagnostics.EncodingSummary encoding = deliverable.diagnostics().encodingSummary();
		// With no encoding summary, the container, resolution and framerate fall back to the
		// deliverable's own fields, codec, encoder and audio codec become "unknown", targetBitrate
		// is 0 and audioRequested is false.
		support.addProperty("container", encoding == null ? deliverable.container().name() : encoding.container());
		support.addProperty("videoCodec", valueOrUnknown(encoding == null ? null : encoding.videoCodec()));
		support.addProperty("encoder", valueOrUnknown(encoding == null ? null : encoding.encoder()));
		support.addProperty("targetBitrate", encoding == null ? 0 : encoding.targetBitrate());
		support.addProperty("resolutionX", encoding == null ? deliverable.resolutionX() : encoding.resolutionX());
		support.addProperty("resolutionY", encoding == null ? deliverable.resolutionY() : encoding.resolutionY());
		support.addProperty("framerate", encoding == null ? deliverable.framerate() : encoding.framerate());
		support.addProperty("audioRequested", encoding != null && encoding.audioRequested());
		// audioProduced is written only when the summary holds a value, so readers see no key
		// rather than a guessed false.
		if (encoding != null && encoding.audioProduced() != null) {
			support.addProperty("audioProduced", encoding.audioProduced());
		}
		support.addProperty("audioCodec", valueOrUnknown(encoding == null ? null : encoding.audioCodec()));
		support.addProperty("validationStatus", deliverable.validationReport().status().name());
		if (!deliverable.validationReport().issues().isEmpty()) {
			// Issues are joined in order, e.g. ["no audio", "short"] becomes "no audio; short";
			// with no issues the key is omitted.
			support.addProperty("validationReason", String.join("; ", deliverable.validationReport().issues()));
		}
		return support;
	}

	private static String valueOrUnknown(String value) {
		// Blank strings count as missing too, so "  " also yields "unknown".
		return value == null || value.isBlank() ? "unknown" : value;
	}

	private static RuntimeVersions runtimeVersions() {
		return new RuntimeVersions(
			modVersion(),
			minecraftVersion(),
			neoForgeVersion());
	}

	private static String modVersion() {
		try {
			// Reads the version of the "flashreplay" mod container; an absent container or a blank
			// version falls back to the package manifest version.
			return ModList.get().getModContainerById("flashreplay")
				.map(container -> container.getModInfo().getVersion().toString())
				.filter(version -> !version.isBlank())
				.orElseGet(ExportDiagnosticsSidecarWriter::packageVersion);
		} catch (Throwable ignored) {
			// Any Throwable from the mod list lookup also falls back to the manifest version, so
			// version lookup does not abort the sidecar write.
			return packageVersion();
		}
	}

	private static String packageVersion() {
		Package pkg = ExportDiagnosticsSidecarWriter.class.getPackage();
		// The package and its manifest Implementation-Version may each be null, and both cases end
		// as "unknown".
		String version = pkg == null ? null : pkg.getImplementationVersion();
		return valueOrUnknown(version);
	}

	private static String minecraftVersion() {
		// Any Throwable while reading the game version yields "unknown" instead of propagating.
		try {
			return valueOrUnknown(SharedConstants.getCurrentVersion().name());
		} catch (Throwable ignored) {
			return "unknown";
		}
	}

	private static String neoForgeVersion() {
		try {
			// Same lookup as modVersion but for "neoforge"; an absent or blank version goes
			// straight to "unknown" with no manifest fallback.
			return ModList.get().getModContainerById("neoforge")
				.map(container -> container.getModInfo().getVersion().toString())
				.filter(version -> !version.isBlank())
				.orElse("unknown");
		} catch (Throwable ignored) {
			return "unknown";
		}
	}

	private record RuntimeVersions(String modVersion, String minecraftVersion, String neoForgeVersion) {
	}
}
