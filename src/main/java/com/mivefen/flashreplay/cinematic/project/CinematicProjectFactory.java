/*
 * Builds a new project from replay metadata: one source pointing at the replay file, one scene,
 * one shot covering the whole replay and one take. The new scene, shot and take are made active.
 * An optional editor state that has no export range is given the shot's range, and the project is
 * marked revised before it is returned.
 */
package com.mivefen.flashreplay.cinematic.project;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.EditorState;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public final class CinematicProjectFactory {
    private CinematicProjectFactory() {}

    public static CinematicProject createFromReplay(ReplayMetadata metadata, Path replayPath) {
        return createFromReplay(metadata, replayPath, null);
    }

    public static CinematicProject createFromReplay(ReplayMetadata metadata, Path replayPath, @Nullable EditorState takeState) {
        CinematicProject project = new CinematicProject();
        // A null or blank replay name becomes "Untitled Project", and the scene reuses the same
        // name.
        project.name = metadata.name == null || metadata.name.isBlank() ? "Untitled Project" : metadata.name;

        SourceReplayRef source = new SourceReplayRef();
        source.replayUuid = metadata.replayIdentifier;
        // Stored as an absolute, normalized path string, whatever form the caller passed.
        source.lastKnownPath = replayPath.toAbsolutePath().normalize().toString();
        source.displayName = metadata.name;
        source.contentFingerprint = contentFingerprint(metadata);
        // Negative tick counts are clamped to 0. The shot's end tick uses the same clamp, so
        // validateRange sees the same bound as the source.
        source.totalTicks = Math.max(0, metadata.totalTicks);
        source.dataVersion = metadata.dataVersion;
        source.protocolVersion = metadata.protocolVersion;
        project.sources.add(source);

        CinematicScene scene = new CinematicScene();
        scene.name = project.name;
        project.scenes.add(scene);
        project.activeSceneId = scene.sceneId;

        CinematicShot shot = new CinematicShot();
        // The validator rejects a shot whose sceneId differs from its containing scene, so this
        // back-reference is required.
        shot.sceneId = scene.sceneId;
        shot.sourceId = source.sourceId;
        shot.name = "Shot 1";
        shot.sourceStartTick = 0;
        shot.sourceEndTick = Math.max(0, metadata.totalTicks);
        shot.validateRange(source.totalTicks);
        scene.shots.add(shot);
        project.activeShotId = shot.shotId;

        CinematicTake take = new CinematicTake();
        take.shotId = shot.shotId;
        take.name = "Take 1";
        // The validator rejects takes whose editorStateRef is missing or not a bare file name;
        // ensureEditorStateRef is called before the take joins the shot.
        take.ensureEditorStateRef();
        shot.takes.add(take);
        shot.activeTakeId = take.takeId;
        project.activeTakeId = take.takeId;

        // Seeds the export range only when the state has none (start below 0) and the replay has
        // ticks. For example, 1200 total ticks gives start 0 and end 1200, with 1200 also passed
        // as the third argument.
        if (takeState != null && takeState.getExportStartAndEnd().start() < 0 && shot.sourceEndTick > 0) {
            takeState.setExportTicks(shot.sourceStartTick, shot.sourceEndTick, shot.sourceEndTick);
        }

        project.markRevised();
        return project;
    }

    /**
     * Returns the "contentHash" entry of the source fingerprint as a string, or null when there is
     * no fingerprint or no such key.
     */
    private static String contentFingerprint(ReplayMetadata metadata) {
        JsonObject fingerprint = metadata.sourceFingerprint;
        if (fingerprint != null && fingerprint.has("contentHash")) {
            return fingerprint.get("contentHash").getAsString();
        }
        return null;
    }
}
