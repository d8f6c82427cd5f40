/*
 * Summarises a replay's environment compatibility for the catalog. from rebuilds the recorded
 * environment from the metadata and compares it with the current one. It returns the shared OK
 * status or a status with the drift state, badge key and hover text. The other methods derive
 * display and filter strings from the state's enum name.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityGate;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityState;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentDriftReport;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentSnapshot;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentSnapshots;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public record ReplayCompatibilityCatalogStatus(ReplayCompatibilityState state, String badgeKey, Component hoverInfo) {
	/**
	 * The shared no-drift status, with empty hover text.
	 */
	public static final ReplayCompatibilityCatalogStatus OK = new ReplayCompatibilityCatalogStatus(
			ReplayCompatibilityState.OK,
			"compat.ok",
			Component.empty());

	public boolean hasDrift() {
		return this.state != ReplayCompatibilityState.OK;
	}

	/**
	 * Only BLOCKED needs confirmation; other drift states are shown but do not stop opening.
	 */
	public boolean requiresOpenConfirmation() {
		return this.state == ReplayCompatibilityState.BLOCKED;
	}

	public String infoLabel() {
		return "Compatibility: " + this.state.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Example: state BLOCKED gives "compat:blocked".
	 */
	public String filterToken() {
		return "compat:" + this.state.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * OK never matches, not even "compat:ok", because hasDrift is false; the caller must pass a
	 * lowercase filter to get a match.
	 */
	public boolean matchesFilter(final String normalizedFilter) {
		return this.hasDrift() && this.filterToken().equals(normalizedFilter);
	}

	public static ReplayCompatibilityCatalogStatus from(final ReplayMetadata metadata, final ReplayEnvironmentSnapshot currentEnvironment) {
		if (metadata == null || currentEnvironment == null) {
			// Missing metadata or environment counts as compatible, not as drift.
			return OK;
		}
		final ReplayEnvironmentSnapshot recorded = ReplayEnvironmentSnapshots.fromRecordedMetadata(
				metadata.environment,
				metadata.namespacesForRegistries,
				metadata.dataVersion,
				metadata.protocolVersion);
		final ReplayEnvironmentDriftReport report = ReplayEnvironmentDriftReport.compare(
				recorded,
				currentEnvironment);
		if (report.isClean()) {
			return OK;
		}
		final String badgeKey = ReplayCompatibilityGate.badgeKey(report.state());
		return new ReplayCompatibilityCatalogStatus(
				report.state(),
				badgeKey,
				hoverInfo(badgeKey, report));
	}

	private static Component hoverInfo(final String badgeKey, final ReplayEnvironmentDriftReport report) {
		// The first line holds the badge key, then one line per drift entry in the form "KIND:
		// subject".
		final StringBuilder builder = new StringBuilder("Replay environment compatibility: ").append(badgeKey);
		for (final ReplayEnvironmentDriftReport.Entry entry : report.entries()) {
			builder.append('\n')
					.append(entry.kind().name())
					.append(": ")
					.append(entry.subject());
			// Values are added only when at least one side is present; a null side is shown as
			// "missing".
			if (entry.recordedValue() != null || entry.currentValue() != null) {
				builder.append(" (recorded=")
						.append(entry.recordedValue() == null ? "missing" : entry.recordedValue())
						.append(", current=")
						.append(entry.currentValue() == null ? "missing" : entry.currentValue())
						.append(')');
			}
		}
		return Component.literal(builder.toString());
	}
}
