/*
 * Applies the four server-companion payloads to the client's local recording state. Start, finish
 * and metadata requests first pass a consent check that rereads the config on every call. Event
 * markers have a separate check. FlashReplay.RECORDER is the shared state: while it is non-null a
 * recording is running, and markers and the world name are written into that recorder.
 * ServerCompanionSessionState is begun just before a recording is started, and cleared after a
 * finish request. The two parse helpers never throw; unusable marker kinds and payloads degrade to
 * CUSTOM and null.
 */
package com.mivefen.flashreplay.packet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ServerCompanionSessionState;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for the four companion-mod payloads.
 *
 * <p>{@link #handleStartRecording(StartRecordingRequest)} / {@link #handleFinishRecording(FinishRecordingRequest)}
 * are gated by {@code serverCompanion.enabled} and no-op when the user has not opted in.
 * {@link #handleAddEventMarker(AddEventMarker)} has its own gate
 * ({@code serverCompanion.allowEventMarkers}).
 */
public final class CompanionPayloadHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/companion");

	/** Marker RGB for server-companion-injected markers. */
	private static final int SERVER_COMPANION_MARKER_COLOUR = 0x33CCFF;

	private CompanionPayloadHandler() {
	}

	/** Returns true iff server-companion ambient control (start/finish recordings) is currently allowed. */
	private static boolean consentGranted() {
		// A null config or a null serverCompanion section reads as consent off, so nothing runs
		// before the config is loaded.
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		return config != null && config.serverCompanion != null && config.serverCompanion.enabled();
	}

	/** Returns true iff server-companion event-marker injection is currently allowed. */
	private static boolean eventMarkersAllowed() {
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		return config != null && config.serverCompanion != null && config.serverCompanion.allowEventMarkers();
	}

	public static void handleStartRecording(StartRecordingRequest payload) {
		if (!consentGranted()) {
			LOGGER.debug("Ignoring server StartRecordingRequest (companion consent OFF) for session {}", payload.sessionId());
			return;
		}
		// A start request arriving while playing back or already recording is dropped without
		// touching session state, so the running session keeps its id.
		if (FlashReplay.isInReplay() || FlashReplay.RECORDER != null) {
			LOGGER.debug("Ignoring server StartRecordingRequest (busy: inReplay or already recording) for session {}", payload.sessionId());
			return;
		}

		// Reached only after both checks pass; the session id is recorded before the recording is
		// started.
		ServerCompanionSessionState.beginSession(payload.sessionId());
		LOGGER.info("Server companion: starting local recording for session '{}' ({})", payload.sessionName(), payload.sessionId());
		FlashReplay.startRecordingReplay();
	}

	public static void handleFinishRecording(FinishRecordingRequest payload) {
		if (!consentGranted()) {
			LOGGER.debug("Ignoring server FinishRecordingRequest (companion consent OFF) for session {}", payload.sessionId());
			return;
		}
		if (FlashReplay.RECORDER == null) {
			LOGGER.debug("Ignoring server FinishRecordingRequest (no active recording) for session {}", payload.sessionId());
			// Clears session state even though nothing is recording, so no session survives a
			// finish request.
			ServerCompanionSessionState.clear();
			return;
		}

		LOGGER.info("Server companion: finishing local recording for session {} ({} ticks)", payload.sessionId(), payload.finalTicks());
		FlashReplay.finishRecordingReplay();
		ServerCompanionSessionState.clear();
	}

	public static void handleAddEventMarker(AddEventMarker payload) {
		if (!eventMarkersAllowed()) {
			LOGGER.debug("Ignoring server AddEventMarker (event-marker consent OFF) rule={}", payload.ruleId());
			return;
		}

		// Reading the field once means the null check and addMarker act on the same recorder even
		// if RECORDER is reassigned meanwhile.
		Recorder recorder = FlashReplay.RECORDER;
		if (recorder == null) {
			LOGGER.debug("Ignoring server AddEventMarker (no active recording) rule={}", payload.ruleId());
			return;
		}

		ReplayMarker.MarkerType type = parseMarkerType(payload.markerKind());
		// The colour and MarkerSource are fixed, and the rule id and tick come straight from the
		// payload. The tick is not checked against the recording's length. All remaining
		// constructor slots are null.
		ReplayMarker marker = new ReplayMarker(
				SERVER_COMPANION_MARKER_COLOUR,
				null,
				payload.label(),
				null,
				type,
				ReplayMarker.MarkerSource.SERVER_COMPANION,
				null,
				null, null, null,
				payload.ruleId(),
				null, null,
				payload.tick(),
				parsePayloadJson(payload.payloadJson()),
				null, null
		);
		recorder.addMarker(marker);
		LOGGER.debug("Server companion: added event marker rule={} kind={} tick={}", payload.ruleId(), payload.markerKind(), payload.tick());
	}

	/**
	 * Metadata is stored even when no recording is active; an active recording gets its world name.
	 */
	public static void handleSetSessionMetadata(SetSessionMetadata payload) {
		if (!consentGranted()) {
			LOGGER.debug("Ignoring server SetSessionMetadata (companion consent OFF) for session {}", payload.sessionId());
			return;
		}

		ServerCompanionSessionState.setMetadata(
				payload.sessionId(),
				payload.serverName(),
				payload.worldName(),
				payload.recordedPlayerName(),
				payload.startWallClockMs()
		);
		// A recording already running takes the world name where the client had none.
		Recorder recorder = FlashReplay.RECORDER;
		if (recorder != null) {
			// Locking the metadata object makes the null check and the assignment one step for any
			// other code that locks the same object.
			synchronized (recorder.metadata()) {
				// Only fills a missing name; a world name the client already set is never
				// overwritten.
				if (recorder.metadata().worldName == null) {
					recorder.metadata().worldName = payload.worldName();
				}
			}
		}
		LOGGER.debug("Server companion: stored session metadata server='{}' world='{}' player='{}'",
				payload.serverName(), payload.worldName(), payload.recordedPlayerName());
	}

	/**
	 * Trims and upper-cases with Locale.ROOT so the result does not depend on the user's locale.
	 * For example " boss_kill " becomes "BOSS_KILL". If no MarkerType constant has that name,
	 * valueOf throws and the result is CUSTOM. Null or blank input is also CUSTOM.
	 */
	static ReplayMarker.MarkerType parseMarkerType(@Nullable String markerKind) {
		if (markerKind == null || markerKind.isBlank()) {
			return ReplayMarker.MarkerType.CUSTOM;
		}
		try {
			return ReplayMarker.MarkerType.valueOf(markerKind.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return ReplayMarker.MarkerType.CUSTOM;
		}
	}

	@Nullable
	static JsonObject parsePayloadJson(@Nullable byte[] payloadJson) {
		if (payloadJson == null || payloadJson.length == 0) {
			return null;
		}
		try {
			// The bytes are decoded as UTF-8. Arrays and primitives give null, and malformed JSON
			// throws a RuntimeException that also gives null. In every case the marker is still
			// added, just without a payload.
			JsonElement element = JsonParser.parseString(new String(payloadJson, StandardCharsets.UTF_8));
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}
}
