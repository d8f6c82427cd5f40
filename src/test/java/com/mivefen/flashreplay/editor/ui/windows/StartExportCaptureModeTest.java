/*
 * Covers the helpers behind starting an export. These are the initial capture mode, the container
 * left selected after a mode switch, audio support per mode, and how a compatibility preflight
 * result maps to a start verdict. The range text shown in the summary is checked as well.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityGate;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityPreflight;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartExportCaptureModeTest {
    @Test
    void switchingToVideoLeavesThePngContainerAndAudioFollowsTheMode() {
        VideoContainer[] available = {VideoContainer.PNG_SEQUENCE, VideoContainer.MP4};
        // With the first flag false, the mode follows the PNG container. With it true, batch
        // stills are chosen even though MP4 is current.
        assertEquals(StartExportCaptureMode.PNG_SEQUENCE, StartExportCaptureMode.initialMode(false, VideoContainer.PNG_SEQUENCE));
        assertEquals(StartExportCaptureMode.BATCH_STILLS, StartExportCaptureMode.initialMode(true, VideoContainer.MP4));
        // Switching to video from PNG picks the video container from the available list.
        assertEquals(VideoContainer.MP4,
                StartExportCaptureMode.containerAfterSwitch(StartExportCaptureMode.VIDEO, VideoContainer.PNG_SEQUENCE, available));
        // Switching to the PNG mode selects the PNG sequence container even when MP4 was current.
        assertEquals(VideoContainer.PNG_SEQUENCE,
                StartExportCaptureMode.containerAfterSwitch(StartExportCaptureMode.PNG_SEQUENCE, VideoContainer.MP4, available));
        // No video container at all: cleared, so the modal reports the missing container.
        assertNull(StartExportCaptureMode.containerAfterSwitch(StartExportCaptureMode.VIDEO, VideoContainer.PNG_SEQUENCE,
                new VideoContainer[]{VideoContainer.PNG_SEQUENCE}));
        assertTrue(StartExportCaptureMode.VIDEO.supportsAudio());
        assertFalse(StartExportCaptureMode.PNG_SEQUENCE.supportsAudio());
    }

    @Test
    void environmentDriftVerdictsAndTheSummaryRange() {
        FlashReplayConfigV1.SubcategoryInternalExport export = new FlashReplayConfigV1.SubcategoryInternalExport();
        // A CONFIRM gate action maps to CONFIRMATION_REQUIRED, and requiresConfirmation agrees
        // with that status.
        ReplayCompatibilityPreflight.Result blocked = new ReplayCompatibilityPreflight.Result(
                null, ReplayCompatibilityGate.GateAction.CONFIRM, true, "compat.blocked");
        StartExportPreflight preflight = StartExportPreflight.forInternalExport(export, blocked);
        assertEquals(StartExportPreflight.Status.CONFIRMATION_REQUIRED, preflight.status());
        assertTrue(preflight.requiresConfirmation());

        ReplayCompatibilityPreflight.Result drift = new ReplayCompatibilityPreflight.Result(
                null, ReplayCompatibilityGate.GateAction.WARN, true, "compat.warnings");
        // A WARN gate action maps to WARNINGS.
        assertEquals(StartExportPreflight.Status.WARNINGS, StartExportPreflight.forInternalExport(export, drift).status());

        // The summary beside the verdict shows the chosen range.
        assertEquals("120 – 250 t", StartExportSummaryModel.from(export, new int[]{120, 250}, "20m").range());
    }
}
