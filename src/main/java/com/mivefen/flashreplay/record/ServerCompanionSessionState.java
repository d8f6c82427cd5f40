/*
 * Keeps the state of one server companion recording session in static volatile fields that any
 * thread can read. beginSession sets only the id, setMetadata sets all five values, and clear
 * resets them. hasActiveSession checks only whether an id is set.
 */
package com.mivefen.flashreplay.record;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class ServerCompanionSessionState {
	@Nullable
	private static volatile UUID sessionId;

	@Nullable
	private static volatile String serverName;

	@Nullable
	private static volatile String worldName;

	@Nullable
	private static volatile String recordedPlayerName;

	/**
	 * 0 after clear or before any setMetadata call.
	 */
	private static volatile long startWallClockMs;

	private ServerCompanionSessionState() {
	}

	public static void beginSession(UUID id) {
		// Only the id changes, so the other fields keep whatever setMetadata or the previous
		// session left unless clear ran first.
		sessionId = id;
	}

	public static void setMetadata(UUID id, String server, String world, String recordedPlayer, long wallClockMs) {
		sessionId = id;
		serverName = server;
		worldName = world;
		recordedPlayerName = recordedPlayer;
		startWallClockMs = wallClockMs;
	}

	public static void clear() {
		sessionId = null;
		serverName = null;
		worldName = null;
		recordedPlayerName = null;
		startWallClockMs = 0;
	}

	@Nullable
	public static UUID sessionId() {
		return sessionId;
	}

	@Nullable
	public static String serverName() {
		return serverName;
	}

	@Nullable
	public static String worldName() {
		return worldName;
	}

	@Nullable
	public static String recordedPlayerName() {
		return recordedPlayerName;
	}

	public static long startWallClockMs() {
		return startWallClockMs;
	}

	public static boolean hasActiveSession() {
		return sessionId != null;
	}
}
