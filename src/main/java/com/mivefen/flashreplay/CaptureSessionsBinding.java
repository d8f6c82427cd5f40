/*
 * Assembles a CaptureSessionsRuntime for the local client from a new supervisor, a full capture
 * profile, an unlimited limit policy and the caller's pause, resume, finish and output callbacks.
 * Recorder state reaches the runtime only through a view supplier that builds a fresh snapshot on
 * every call.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.capture.CaptureLimitPolicy;
import com.mivefen.flashreplay.capture.CaptureProfile;
import com.mivefen.flashreplay.capture.CaptureSessionSupervisor;
import com.mivefen.flashreplay.capture.CaptureSessionsRuntime;
import com.mivefen.flashreplay.record.Recorder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

final class CaptureSessionsBinding {

	private CaptureSessionsBinding() {}

	static CaptureSessionsRuntime build(Supplier<@Nullable Recorder> recorder,
			Supplier<String> sessionLabel,
			Runnable pauseRecording,
			Runnable resumeRecording,
			Runnable finishRecording,
			Consumer<String> openOutput) {
		// Evaluated lazily, so each read sees the recorder and label current at that moment.
		Supplier<CaptureSessionsRuntime.@Nullable RecorderView> view = () -> toView(recorder.get(), sessionLabel.get());
		return new CaptureSessionsRuntime(
				new CaptureSessionSupervisor(),
				view,
				CaptureProfile.full("local-client"),
				CaptureLimitPolicy.unlimited(),
				pauseRecording,
				resumeRecording,
				finishRecording,
				openOutput
		);
	}

	private static CaptureSessionsRuntime.@Nullable RecorderView toView(@Nullable Recorder recorder, String label) {
		// No recorder yields a null view rather than an empty one.
		if (recorder == null) {
			return null;
		}
		return new CaptureSessionsRuntime.RecorderView(
				recorder.isPaused(),
				Math.max(0, recorder.getWrittenTicks()),
				0L,
				label
		);
	}
}
