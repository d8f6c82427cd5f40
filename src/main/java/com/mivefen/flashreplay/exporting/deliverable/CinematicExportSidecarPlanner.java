/*
 * Builds the payloads for a cinematic export's sidecars from its settings. It samples a camera
 * path from the editor scene at the export's frame ticks and derives glTF and JSX camera exports
 * from that path. It also loads an OTIO timeline from the stored project and assembles a VFX
 * tracks JSON with a camera track followed by one track per target. Scene reads run under a read
 * stamp from the editor state, released in finally blocks. Camera-path faults become warnings and
 * leave the path-derived payloads null, while target-track faults silently drop those tracks.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathDocument;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathJsonExporter;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathSample;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraEntityResolver;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext;
import com.mivefen.flashreplay.cinematic.camera.sampling.KeyframeCameraPathSampler;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.cinematic.vfx.VfxBoneSample;
import com.mivefen.flashreplay.cinematic.vfx.VfxCameraSample;
import com.mivefen.flashreplay.cinematic.vfx.VfxTargetSample;
import com.mivefen.flashreplay.cinematic.vfx.VfxTargetSampler;
import com.mivefen.flashreplay.cinematic.vfx.VfxTargetTrackData;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrack;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrackTarget;
import com.mivefen.flashreplay.exporting.ExportFrameTickSchedule;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.interchange.GltfCameraPathExporter;
import com.mivefen.flashreplay.exporting.interchange.JsxCameraExporter;
import com.mivefen.flashreplay.exporting.interchange.OtioTimelineExporter;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Builds cinematic interchange sidecar payloads for an export.
 */
public final class CinematicExportSidecarPlanner {
    /**
     * Eye height passed to the camera sampling context for every export.
     */
    private static final double DEFAULT_EYE_HEIGHT = 1.5;
    /**
     * Field of view written to VFX camera samples when a path sample has none, and for the single
     * fallback sample.
     */
    private static final float DEFAULT_FOV = 70f;

    private CinematicExportSidecarPlanner() {
    }

    /**
     * Drops the warnings; callers that must report skipped sidecars use planWithDiagnostics
     * instead.
     */
    public static ExportSidecarBundle plan(Path dataRoot, ExportSettings settings) {
        return planWithDiagnostics(dataRoot, settings).bundle();
    }

    public static CinematicExportSidecarPlan planWithDiagnostics(Path dataRoot, ExportSettings settings) {
        // Defaults to real-time mapping when building the frame plan.
        return planWithDiagnostics(dataRoot, settings, true);
    }

    public static CinematicExportSidecarPlan planWithDiagnostics(
        Path dataRoot,
        ExportSettings settings,
        boolean realTimeMapping
    ) {
        Objects.requireNonNull(dataRoot, "dataRoot");
        Objects.requireNonNull(settings, "settings");
        // Without a cinematic project nothing is planned: every payload is null and no warning is
        // raised, even when editor state exists.
        if (settings.cinematicProjectId() == null) {
            return new CinematicExportSidecarPlan(new ExportSidecarBundle(null, null, null, null), List.of());
        }
        List<String> warnings = new ArrayList<>();
        // Null when there is no editor state or sampling failed; in both cases a warning has been
        // recorded, and the glTF and JSX payloads are skipped too.
        CameraPathDocument cameraPath = cameraPath(settings, warnings, realTimeMapping);
        JsonObject gltfCamera = cameraPath == null ? null : gltfCamera(cameraPath, settings);
        String aeJsx = cameraPath == null ? null : aeJsx(cameraPath, settings);
        // Independent of the camera path, so the timeline can still be exported when sampling
        // failed.
        JsonObject otio = otioTimeline(dataRoot, settings);
        // Always built; with a null camera path its camera track falls back to one sample from the
        // initial camera settings.
        JsonObject vfxTracks = vfxTimeline(cameraPath, settings, realTimeMapping);
        return new CinematicExportSidecarPlan(
            new ExportSidecarBundle(cameraPath, otio, gltfCamera, aeJsx, vfxTracks),
            warnings
        );
    }

    private static CameraPathDocument cameraPath(ExportSettings settings, List<String> warnings, boolean realTimeMapping) {
        EditorState state = settings.editorState();
        if (state == null) {
            warnings.add("Camera path sidecars were skipped: export has no editor state snapshot");
            return null;
        }

        // Maps export frames between startTick and endTick to server ticks; this call sits outside
        // the try below, so a fault here propagates instead of becoming a warning.
        ExportFrameTickSchedule.FramePlan framePlan =
            ExportFrameTickSchedule.exportFramePlan(
                state,
                settings.startTick(),
                settings.endTick(),
                settings.framerate(),
                realTimeMapping
            );
        List<Float> ticks = framePlan.serverTicks();
        // The stamp guards scene access and is released in the finally block whether sampling
        // succeeds or throws.
        long stamp = state.acquireRead();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            KeyframeCameraPathSampler sampler = new KeyframeCameraPathSampler(scene);
            // The fallback pose comes from the export's initial camera settings, and the frame
            // plan's own real-time flag is passed on rather than the caller's argument.
            CameraSamplingContext context = new CameraSamplingContext(
                fallbackPose(settings),
                DEFAULT_EYE_HEIGHT,
                CameraEntityResolver.unresolved(),
                framePlan.realTimeMapping()
            );
            // Each requested tick is sampled through the keyframe sampler with the shared context;
            // the frame plan's ticks and the step from stepTicks go to the exporter together.
            return CameraPathJsonExporter.exportAtTicks(
                tick -> sampler.sample(tick, context),
                settings.startTick(),
                settings.endTick(),
                stepTicks(settings),
                ticks
            );
        } catch (RuntimeException e) {
            // Any runtime fault while sampling is reported with its message, or the exception's
            // simple class name when the message is empty, and the path is dropped.
            warnings.add("Camera path sidecars were skipped: " + warningMessage(e));
            return null;
        } finally {
            state.release(stamp);
        }
    }

    private static JsonObject gltfCamera(CameraPathDocument cameraPath, ExportSettings settings) {
        int width = settings.resolutionX();
        int height = settings.resolutionY();
        // Both dimensions must be positive to be passed; otherwise the exporter's overload without
        // a resolution is used.
        return width > 0 && height > 0
            ? GltfCameraPathExporter.export(cameraPath, width, height)
            : GltfCameraPathExporter.export(cameraPath);
    }

    private static String aeJsx(CameraPathDocument cameraPath, ExportSettings settings) {
        int width = settings.resolutionX();
        int height = settings.resolutionY();
        double frameRate = settings.framerate();
        // Frame rate is only passed along with a valid resolution; without one, the
        // single-argument export is used even when a frame rate is set.
        if (width > 0 && height > 0) {
            return frameRate > 0.0
                ? JsxCameraExporter.export(cameraPath, width, height, frameRate)
                : JsxCameraExporter.export(cameraPath, width, height);
        }
        return JsxCameraExporter.export(cameraPath);
    }

    private static JsonObject otioTimeline(Path dataRoot, ExportSettings settings) {
        // Returns null without touching the store when no project is set.
        if (settings.cinematicProjectId() == null) {
            return null;
        }
        // A new store rooted at dataRoot is created per call; when loadProject returns null, no
        // timeline is produced and no warning is added.
        CinematicProject project = new CinematicProjectStore(dataRoot).loadProject(settings.cinematicProjectId());
        if (project == null) {
            return null;
        }
        return OtioTimelineExporter.exportProject(project);
    }

    private static JsonObject vfxTimeline(CameraPathDocument cameraPath, ExportSettings settings, boolean realTimeMapping) {
        JsonObject root = new JsonObject();
        // The schema version constant comes from VfxSidecarWriter.
        root.addProperty("schemaVersion", VfxSidecarWriter.SCHEMA_VERSION);

        // Echoes the export range, frame rate and resolution as given, without validation.
        JsonObject export = new JsonObject();
        export.addProperty("startTick", settings.startTick());
        export.addProperty("endTick", settings.endTick());
        export.addProperty("frameRate", settings.framerate());
        export.addProperty("resolutionX", settings.resolutionX());
        export.addProperty("resolutionY", settings.resolutionY());
        root.add("export", export);

        JsonArray tracks = new JsonArray();
        // Camera track first, then the target tracks.
        JsonObject camera = new JsonObject();
        camera.addProperty("id", "camera");
        JsonObject cameraTarget = new JsonObject();
        cameraTarget.addProperty("kind", "CAMERA");
        camera.add("target", cameraTarget);
        // vfxSamples can throw IllegalStateException for an invalid sample; nothing here catches
        // it, so it leaves planWithDiagnostics.
        camera.add("samples", vfxSamples(cameraPath, settings));
        tracks.add(camera);
        // Target tracks are appended after the camera track, so the camera is always the first
        // entry.
        appendTargetTracks(tracks, settings, realTimeMapping);
        root.add("tracks", tracks);
        return root;
    }

    /**
     * Samples every export target (authored tracks, else scene actors) through
     * {@link VfxTargetSampler} and appends one track per target after the camera track.
     * A sampling fault leaves the target tracks out.
     */
    private static void appendTargetTracks(JsonArray tracks, ExportSettings settings, boolean realTimeMapping) {
        EditorState state = settings.editorState();
        // Without editor state only the camera track is emitted.
        if (state == null) {
            return;
        }
        VfxTargetTrackData composed;
        try {
            // Recomputed here rather than shared with cameraPath; because it sits inside the try,
            // a failure here only drops the target tracks.
            ExportFrameTickSchedule.FramePlan framePlan =
                ExportFrameTickSchedule.exportFramePlan(
                    state,
                    settings.startTick(),
                    settings.endTick(),
                    settings.framerate(),
                    realTimeMapping
                );
            List<Float> ticks = framePlan.serverTicks();
            long stamp = state.acquireRead();
            try {
                EditorScene scene = state.getCurrentScene(stamp);
                List<VfxTrackTarget> targets = exportTargets(scene);
                // Returning inside the inner try still runs its finally, so the read stamp is
                // released.
                if (targets.isEmpty()) {
                    return;
                }
                // Sampling happens while the stamp is held; the composed result is only read after
                // release.
                composed = new VfxTargetSampler(scene).sample(targets, ticks, framePlan.realTimeMapping());
            } finally {
                state.release(stamp);
            }
        } catch (RuntimeException e) {
            // Graceful degradation: a sampling fault must not poison the camera JSON or the rest
            // of the deliverable. Simply emit no target tracks.
            return;
        }
        // Track order follows the composed track set, and each track's samples are looked up by
        // its id.
        for (VfxTrack track : composed.trackSet().tracks()) {
            tracks.add(targetTrackJson(track, composed.samplesFor(track.id())));
        }
    }

    private static List<VfxTrackTarget> exportTargets(EditorScene scene) {
        List<VfxTrackTarget> targets = new ArrayList<>();
        for (VfxTrack track : scene.vfxTargets().tracks()) {
            VfxTrackTarget target = track.target();
            // Authored camera targets are skipped because the camera track is already built from
            // the camera path.
            if (target.kind() != VfxTrackTarget.Kind.CAMERA) {
                targets.add(target);
            }
        }
        // Authored non-camera targets take precedence; scene actors are used only when there are
        // none.
        if (!targets.isEmpty()) {
            return targets;
        }
        return sceneActorTargets(scene);
    }

    /**
     * When no VFX targets were authored, export every scene actor that has an id.
     */
    private static List<VfxTrackTarget> sceneActorTargets(EditorScene scene) {
        List<VfxTrackTarget> targets = new ArrayList<>();
        for (Actor actor : scene.actors()) {
            // Actors without an id are skipped; each target is keyed by the id's string form.
            if (actor.actorId != null) {
                targets.add(VfxTrackTarget.actor(actor.actorId.toString()));
            }
        }
        return targets;
    }

    /** Target identity plus its transform samples. */
    private static JsonObject targetTrackJson(VfxTrack track, List<VfxTargetSample> samples) {
        JsonObject trackJson = new JsonObject();
        trackJson.addProperty("id", track.id());
        VfxTrackTarget target = track.target();
        JsonObject targetJson = new JsonObject();
        targetJson.addProperty("kind", target.kind().name());
        // stableId and boneName are omitted when empty, so readers must treat both keys as
        // optional.
        if (!target.stableId().isEmpty()) {
            targetJson.addProperty("stableId", target.stableId());
        }
        if (!target.boneName().isEmpty()) {
            targetJson.addProperty("boneName", target.boneName());
        }
        trackJson.add("target", targetJson);
        JsonArray sampleArray = new JsonArray();
        for (VfxTargetSample sample : samples) {
            sampleArray.add(targetSampleJson(sample));
        }
        trackJson.add("samples", sampleArray);
        return trackJson;
    }

    private static JsonObject targetSampleJson(VfxTargetSample sample) {
        JsonObject sampleJson = new JsonObject();
        sampleJson.addProperty("tick", sample.tick());
        JsonObject position = new JsonObject();
        position.addProperty("x", sample.x());
        position.addProperty("y", sample.y());
        position.addProperty("z", sample.z());
        sampleJson.add("position", position);

        JsonObject rotationEuler = new JsonObject();
        // Yaw here is the body yaw; head yaw is written separately beside the Euler block.
        rotationEuler.addProperty("yaw", sample.bodyYaw());
        rotationEuler.addProperty("pitch", sample.pitch());
        rotationEuler.addProperty("roll", sample.roll());
        sampleJson.add("rotationEuler", rotationEuler);
        sampleJson.addProperty("headYaw", sample.headYaw());

        JsonObject quaternion = new JsonObject();
        quaternion.addProperty("x", sample.qx());
        quaternion.addProperty("y", sample.qy());
        quaternion.addProperty("z", sample.qz());
        quaternion.addProperty("w", sample.qw());
        sampleJson.add("rotationQuaternion", quaternion);

        // Optional bone array (omitted when empty).
        if (!sample.bones().isEmpty()) {
            // Only samples that carry bones get a bones array.
            JsonArray bones = new JsonArray();
            for (VfxBoneSample bone : sample.bones()) {
                bones.add(boneSampleJson(bone));
            }
            sampleJson.add("bones", bones);
        }
        return sampleJson;
    }

    /**
     * Each bone is serialized with its name, rotation quaternion, position and scale, in that key
     * order.
     */
    private static JsonObject boneSampleJson(VfxBoneSample bone) {
        JsonObject boneJson = new JsonObject();
        boneJson.addProperty("boneName", bone.boneName());
        JsonObject quaternion = new JsonObject();
        quaternion.addProperty("x", bone.qx());
        quaternion.addProperty("y", bone.qy());
        quaternion.addProperty("z", bone.qz());
        quaternion.addProperty("w", bone.qw());
        boneJson.add("rotationQuaternion", quaternion);
        JsonObject position = new JsonObject();
        position.addProperty("x", bone.posX());
        position.addProperty("y", bone.posY());
        position.addProperty("z", bone.posZ());
        boneJson.add("position", position);
        JsonObject scale = new JsonObject();
        scale.addProperty("x", bone.scaleX());
        scale.addProperty("y", bone.scaleY());
        scale.addProperty("z", bone.scaleZ());
        boneJson.add("scale", scale);
        return boneJson;
    }

    private static JsonArray vfxSamples(CameraPathDocument cameraPath, ExportSettings settings) {
        JsonArray samples = new JsonArray();
        // One VFX sample per path sample, keeping its tick, pose and fov, with DEFAULT_FOV when
        // the path sample has no fov.
        if (cameraPath != null) {
            for (CameraPathSample sample : cameraPath.samples()) {
                samples.add(vfxSample(
                    sample.tick(),
                    sample.position(),
                    sample.yaw(),
                    sample.pitch(),
                    sample.roll(),
                    sample.fov() == null ? DEFAULT_FOV : sample.fov()
                ));
            }
            return samples;
        }

        // No camera path: emit a single sample at startTick from the initial camera, at the origin
        // when no position is set, with roll 0.
        Vec3 cameraPosition = settings.initialCameraPosition();
        Vector3d initialPosition = cameraPosition == null
            ? new Vector3d()
            : new Vector3d(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        samples.add(vfxSample(
            settings.startTick(),
            initialPosition,
            settings.initialCameraYaw(),
            settings.initialCameraPitch(),
            0f,
            DEFAULT_FOV
        ));
        return samples;
    }

    private static JsonObject vfxSample(
        double tick,
        Vector3d position,
        float yaw,
        float pitch,
        float roll,
        float fov
    ) {
        // Yaw and roll are negated and applied in Y, X, Z order; for example yaw 90 with pitch and
        // roll 0 gives a rotation of -90 degrees about Y, quaternion (0, -0.7071, 0, 0.7071).
        Quaternionf quaternion = new Quaternionf()
            .rotationYXZ(
                (float) -Math.toRadians(yaw),
                (float) Math.toRadians(pitch),
                (float) -Math.toRadians(roll)
            )
            .normalize();
        VfxCameraSample sample = new VfxCameraSample(
            position.x,
            position.y,
            position.z,
            yaw,
            pitch,
            roll,
            fov,
            quaternion.x,
            quaternion.y,
            quaternion.z,
            quaternion.w
        );
        // Rejects non-finite values or an unusable fov; neither vfxTimeline nor
        // planWithDiagnostics catches this, so one bad sample fails the whole plan.
        if (!sample.isFinite() || !sample.hasUsableFov()) {
            throw new IllegalStateException("VFX camera sample must be finite with a usable field of view");
        }

        JsonObject json = new JsonObject();
        // The tick is written as given, while the remaining fields are read back from the
        // validated sample.
        json.addProperty("tick", tick);
        JsonObject serializedPosition = new JsonObject();
        serializedPosition.addProperty("x", sample.x());
        serializedPosition.addProperty("y", sample.y());
        serializedPosition.addProperty("z", sample.z());
        json.add("position", serializedPosition);
        JsonObject rotationEuler = new JsonObject();
        rotationEuler.addProperty("yaw", sample.yaw());
        rotationEuler.addProperty("pitch", sample.pitch());
        rotationEuler.addProperty("roll", sample.roll());
        json.add("rotationEuler", rotationEuler);
        json.addProperty("fov", sample.fov());
        JsonObject rotationQuaternion = new JsonObject();
        rotationQuaternion.addProperty("x", sample.qx());
        rotationQuaternion.addProperty("y", sample.qy());
        rotationQuaternion.addProperty("z", sample.qz());
        rotationQuaternion.addProperty("w", sample.qw());
        json.add("rotationQuaternion", rotationQuaternion);
        return json;
    }

    private static CameraPose fallbackPose(ExportSettings settings) {
        Vec3 cameraPosition = settings.initialCameraPosition();
        Vector3d position = cameraPosition == null
            ? new Vector3d()
            : new Vector3d(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        // The fallback pose always has roll 0, and its fifth argument is left null.
        return new CameraPose(position, settings.initialCameraYaw(), settings.initialCameraPitch(), 0f, null);
    }

    private static int stepTicks(ExportSettings settings) {
        // The negated comparison also catches NaN, so zero, negative or NaN frame rates use a step
        // of one tick.
        if (!(settings.framerate() > 0.0)) {
            return 1;
        }
        // Ticks per frame, floored and at least 1: at 20 ticks per second, 10 fps gives 2, 7 fps
        // gives 2 (2.86 floored), and 60 fps gives 1 instead of 0.
        return Math.max(1, (int) Math.floor(SharedConstants.TICKS_PER_SECOND / settings.framerate()));
    }

    private static String warningMessage(RuntimeException exception) {
        String message = exception.getMessage();
        // A null or blank message falls back to the simple class name, so a message-less
        // NullPointerException yields "NullPointerException".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

}
