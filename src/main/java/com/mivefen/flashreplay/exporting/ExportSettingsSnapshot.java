/*
 * Converts export jobs to and from a flat record that can be written to the queue file and read
 * back. `from` copies each `ExportSettings` field, turning the editor state into JSON text through
 * `EditorStateCodec`, the camera `Vec3` into three doubles and the output `Path` into a string.
 * `toSettings` reverses each conversion. The lifecycle state is kept only in the snapshot:
 * `toSettings` does not pass it on, so a caller that needs it reads `lifecycleState` from the
 * snapshot itself.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.profile.ExportProfileSnapshot;
import com.mivefen.flashreplay.state.EditorStateCodec;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The JSON form of an {@link ExportSettings} in the export queue file: the editor state as its
 * own JSON text, the camera position as numbers and the output as a path string, plus the job's
 * lifecycle state at the time it was written.
 */
record ExportSettingsSnapshot(
        LifecycleState lifecycleState,
        @Nullable String name,
        String editorState,
        double cameraX,
        double cameraY,
        double cameraZ,
        float initialCameraYaw,
        float initialCameraPitch,
        int resolutionX,
        int resolutionY,
        int startTick,
        int endTick,
        double framerate,
        boolean resetRng,
        VideoContainer container,
        @Nullable VideoCodec codec,
        @Nullable String encoder,
        int bitrate,
        boolean transparent,
        boolean ssaa,
        boolean noGui,
        boolean recordAudio,
        boolean stereoAudio,
        @Nullable AudioCodec audioCodec,
        String output,
        @Nullable String pngSequenceFormat,
        @Nullable UUID cinematicProjectId,
        @Nullable UUID cinematicSceneId,
        @Nullable UUID cinematicShotId,
        @Nullable UUID cinematicTakeId,
        @Nullable ExportProfileSnapshot profileSnapshot,
        @Nullable UUID deliverableId,
        @Nullable List<Integer> stillTicks
) {
    /**
     * Records where the job stood when it was written; the one-argument `from` always picks
     * `QUEUED`, and the other states have to be passed in explicitly.
     */
    enum LifecycleState {
        QUEUED,
        RUNNING,
        FAILED
    }

    /**
     * Use this for a job that is being added to the queue and has not started.
     */
    static ExportSettingsSnapshot from(ExportSettings settings) {
        return from(settings, LifecycleState.QUEUED);
    }

    /**
     * Each argument corresponds to one `ExportSettings` accessor, in the order this record
     * declares its components. A field added to `ExportSettings` needs a matching component here
     * and in `toSettings`.
     */
    static ExportSettingsSnapshot from(ExportSettings settings, LifecycleState lifecycleState) {
        // The position is read once so that all three coordinates come from the same vector.
        Vec3 camera = settings.initialCameraPosition();
        return new ExportSettingsSnapshot(
                lifecycleState,
                settings.name(),
                EditorStateCodec.toJson(settings.editorState()),
                camera.x,
                camera.y,
                camera.z,
                settings.initialCameraYaw(),
                settings.initialCameraPitch(),
                settings.resolutionX(),
                settings.resolutionY(),
                settings.startTick(),
                settings.endTick(),
                settings.framerate(),
                settings.resetRng(),
                settings.container(),
                settings.codec(),
                settings.encoder(),
                settings.bitrate(),
                settings.transparent(),
                settings.ssaa(),
                settings.noGui(),
                settings.recordAudio(),
                settings.stereoAudio(),
                settings.audioCodec(),
                settings.output().toString(),
                settings.pngSequenceFormat(),
                settings.cinematicProjectId(),
                settings.cinematicSceneId(),
                settings.cinematicShotId(),
                settings.cinematicTakeId(),
                settings.profileSnapshot(),
                settings.deliverableId(),
                settings.stillTicks());
    }

    ExportSettings toSettings() {
        // A snapshot read back from a file can have null reference components. These three are
        // checked first because `fromJson` and `Path.of` need a value to work with. The other
        // nullable fields are carried across as they are.
        if (editorState == null || container == null || output == null) {
            throw new IllegalStateException("Queued export is missing its editor state, container or output");
        }
        // The arguments are positional and must follow the order of the `ExportSettings`
        // constructor. For example, `startTick` and `endTick` are both ints, so swapping them
        // would still compile but would reverse the range.
        return new ExportSettings(
                name,
                EditorStateCodec.fromJson(editorState),
                new Vec3(cameraX, cameraY, cameraZ),
                initialCameraYaw,
                initialCameraPitch,
                resolutionX,
                resolutionY,
                startTick,
                endTick,
                framerate,
                resetRng,
                container,
                codec,
                encoder,
                bitrate,
                transparent,
                ssaa,
                noGui,
                recordAudio,
                stereoAudio,
                audioCodec,
                Path.of(output),
                pngSequenceFormat,
                cinematicProjectId,
                cinematicSceneId,
                cinematicShotId,
                cinematicTakeId,
                profileSnapshot,
                deliverableId,
                stillTicks);
    }
}
