package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.sound.index.ReplayAudioIndex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What the timeline's audio row shows: a state with its label key, the waveform layers and the
 * sound activity bins of a ready index, and for a failure the warning text. tick is the replay
 * tick the overview belongs to (an imported audio keyframe), or -1 for the whole replay.
 */
record ReplayAudioOverview(State state, String labelKey, List<ReplayAudioIndex.PcmLayer> pcmLayers,
	ReplayAudioIndex.SoundActivity soundActivity, int tick, @Nullable String warning) {

	enum State {
		READY,
		ANALYZING,
		FAILED,
		UNSUPPORTED,
		NO_AUDIO
	}

	ReplayAudioOverview {
		pcmLayers = pcmLayers == null ? List.of() : List.copyOf(pcmLayers);
		soundActivity = soundActivity == null ? new ReplayAudioIndex.SoundActivity(new int[0]) : soundActivity;
	}

	private static ReplayAudioOverview status(State state, String labelKey, int tick, @Nullable String warning) {
		return new ReplayAudioOverview(state, labelKey, List.of(), null, tick, warning);
	}

	static ReplayAudioOverview noAudio(String labelKey) {
		return status(State.NO_AUDIO, labelKey, -1, null);
	}

	static ReplayAudioOverview analyzing(String labelKey) {
		return status(State.ANALYZING, labelKey, -1, null);
	}

	static ReplayAudioOverview analyzingAt(int tick, String labelKey) {
		return status(State.ANALYZING, labelKey, tick, null);
	}

	static ReplayAudioOverview failed(String labelKey, String warning) {
		return status(State.FAILED, labelKey, -1, warning);
	}

	static ReplayAudioOverview failedAt(int tick, String labelKey, String warning) {
		return status(State.FAILED, labelKey, tick, warning);
	}

	static ReplayAudioOverview unsupported(String labelKey) {
		return status(State.UNSUPPORTED, labelKey, -1, null);
	}

	/** A ready overview holding the index's layers and sound activity. */
	static ReplayAudioOverview fromIndex(ReplayAudioIndex index) {
		return new ReplayAudioOverview(State.READY, "flashreplay.timeline.master.audio", index.pcmLayers(),
			index.soundActivity(), -1, index.warnings().isEmpty() ? null : String.join("\n", index.warnings()));
	}

	/** One imported waveform placed at {@code tick}, lasting {@code durationTicks}. */
	static ReplayAudioOverview waveformAt(byte[] bins, int tick, int durationTicks, String labelKey) {
		ReplayAudioIndex.PcmLayer layer = new ReplayAudioIndex.PcmLayer("imported-" + tick,
			ReplayAudioIndex.PcmSource.IMPORTED, tick, durationTicks, bins, labelKey);
		return new ReplayAudioOverview(State.READY, labelKey, List.of(layer), null, tick, null);
	}

	static boolean hasWaveformBins(byte @Nullable [] bins) {
		return bins != null && bins.length > 0;
	}
}
