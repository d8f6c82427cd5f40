package com.mivefen.flashreplay;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.H264ExportCompatibilityPlan;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.keyframe.impl.BlockOverrideKeyframe;
import com.mivefen.flashreplay.keyframe.types.BlockOverrideKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import org.slf4j.Logger;

final class FlashReplayRuntimeSmoke {
    /**
     * Shared by the override keyframe, the client placement and the outline camera, so all three
     * must agree.
     */
    private static final BlockPos RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS = new BlockPos(0, 96, 0);
    private final boolean openReplay4kExportSsaa;
    private boolean openReplay4kExportFinished;

    /**
     * The tick range and cinematic ref that an export covers.
     */
    record RuntimeSmoke4kExportPlan(int startTick, int endTick, ExportCinematicRef cinematicRef) {
    }

    /**
     * Uses the player's current position and rotation, with no forced editor state. Returns null
     * when there is no player.
     */
    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              int width,
                                                              int height) throws Exception {
        LocalPlayer player = mc.player;
        if (player == null) {
            return null;
        }
        return createRuntimeSmoke4kExportSettings(
                mc,
                logger,
                outputName,
                exportName,
                forcedPlan,
                player.position(),
                player.getYRot(),
                player.getXRot(),
                null,
                width,
                height
        );
    }

    /**
     * Defaults to 3840x2160 with no forced editor state.
     */
    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              Vec3 initialCameraPosition,
                                                              float initialCameraYaw,
                                                              float initialCameraPitch) throws Exception {
        return createRuntimeSmoke4kExportSettings(
                mc,
                logger,
                outputName,
                exportName,
                forcedPlan,
                initialCameraPosition,
                initialCameraYaw,
                initialCameraPitch,
                null,
                3840,
                2160
        );
    }

    /**
     * Defaults to 3840x2160 and keeps the forced editor state.
     */
    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              Vec3 initialCameraPosition,
                                                              float initialCameraYaw,
                                                              float initialCameraPitch,
                                                              EditorState forcedEditorState) throws Exception {
        return createRuntimeSmoke4kExportSettings(
                mc,
                logger,
                outputName,
                exportName,
                forcedPlan,
                initialCameraPosition,
                initialCameraYaw,
                initialCameraPitch,
                forcedEditorState,
                3840,
                2160
        );
    }

    private ExportSettings createRuntimeSmoke4kExportSettings(Minecraft mc,
                                                              Logger logger,
                                                              String outputName,
                                                              String exportName,
                                                              RuntimeSmoke4kExportPlan forcedPlan,
                                                              Vec3 initialCameraPosition,
                                                              float initialCameraYaw,
                                                              float initialCameraPitch,
                                                              EditorState forcedEditorState,
                                                              int width,
                                                              int height) throws Exception {
        LocalPlayer player = mc.player;
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (player == null || editorState == null || replayServer == null) {
            return null;
        }

        String encoder = chooseRuntimeSmokeH264Encoder(width, height);
        // Only a missing encoder marks the 4K run finished; a missing player, state or server
        // returns null and leaves the flag unset.
        if (encoder == null) {
            logger.error("Replay 4K export runtime smoke could not find an H.264 encoder");
            this.openReplay4kExportFinished = true;
            return null;
        }

        // The output lives under the game directory. The parent is created and any earlier file
        // deleted, so a stale file from a past run is never mistaken for this export.
        Path output = FMLPaths.GAMEDIR.get().resolve("flashreplay/runtime-smoke/" + outputName);
        Files.createDirectories(output.getParent());
        Files.deleteIfExists(output);
        int totalTicks = replayServer.getTotalReplayTicks();
        CinematicShot activeShot = null;
        ExportCinematicRef cinematicRef = ExportCinematicRef.EMPTY;
        CinematicRuntimeEditor runtimeEditor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (runtimeEditor != null) {
            // If the runtime editor throws IllegalStateException, the export falls back to no
            // active shot and the EMPTY cinematic ref.
            try {
                activeShot = runtimeEditor.activeShot();
                cinematicRef = runtimeEditor.activeExportRef();
            } catch (IllegalStateException ignored) {
                activeShot = null;
                cinematicRef = ExportCinematicRef.EMPTY;
            }
        }

        // A forced plan wins outright; otherwise the range and ref come from the active shot, its
        // ref and the replay length.
        RuntimeSmoke4kExportPlan plan = forcedPlan == null
                ? resolveRuntimeSmoke4kExportPlan(activeShot, cinematicRef, totalTicks)
                : forcedPlan;

        // A live state is copied so the export cannot change the open editor; a forced state is
        // used as passed, with no copy.
        EditorState exportState = forcedEditorState == null ? editorState.copy() : forcedEditorState;
        // Fixed 60 fps MP4/H.264 with no audio codec; SSAA follows the instance flag, and every
        // call gets a new random UUID.
        return new ExportSettings(
                exportName,
                exportState,
                initialCameraPosition,
                initialCameraYaw,
                initialCameraPitch,
                width,
                height,
                plan.startTick(),
                plan.endTick(),
                60.0D,
                false,
                VideoContainer.MP4,
                VideoCodec.H264,
                encoder,
                0,
                false,
                this.openReplay4kExportSsaa,
                true,
                false,
                false,
                (AudioCodec) null,
                output,
                null,
                plan.cinematicRef().projectId(),
                plan.cinematicRef().sceneId(),
                plan.cinematicRef().shotId(),
                plan.cinematicRef().takeId(),
                null,
                UUID.randomUUID()
        );
    }

    /**
     * Turns off every world layer and the hotbar. Sky and fog share one colour, and fog start
     * equals end at 512. Changes the passed state in place and returns the same instance.
     */
    static EditorState runtimeSmokeVisualInvariantEditorState(EditorState editorState) {
        editorState.replayVisuals.renderSky = false;
        editorState.replayVisuals.skyColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.renderBlocks = false;
        editorState.replayVisuals.renderEntities = false;
        editorState.replayVisuals.renderPlayers = false;
        editorState.replayVisuals.renderParticles = false;
        editorState.replayVisuals.renderNametags = false;
        editorState.replayVisuals.renderBeaconBeams = false;
        editorState.replayVisuals.showHotbar = false;
        editorState.replayVisuals.overrideFog = true;
        editorState.replayVisuals.overrideFogColour = true;
        editorState.replayVisuals.fogColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.overrideFogStart = 512.0f;
        editorState.replayVisuals.overrideFogEnd = 512.0f;
        return editorState;
    }

    /**
     * Same look as the visual invariant state, but with blocks rendered. It also adds a block
     * override keyframe at tick 1 that puts a purple shulker box at the fixture position. The
     * passed state is changed in place and returned.
     */
    static EditorState runtimeSmokeBlockOutlineEditorState(EditorState editorState) {
        editorState.replayVisuals.renderSky = false;
        editorState.replayVisuals.skyColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.renderBlocks = true;
        editorState.replayVisuals.renderEntities = false;
        editorState.replayVisuals.renderPlayers = false;
        editorState.replayVisuals.renderParticles = false;
        editorState.replayVisuals.renderNametags = false;
        editorState.replayVisuals.renderBeaconBeams = false;
        editorState.replayVisuals.showHotbar = false;
        editorState.replayVisuals.overrideFog = true;
        editorState.replayVisuals.overrideFogColour = true;
        editorState.replayVisuals.fogColour = rgbToUnitFloats(0x4EA3D8);
        editorState.replayVisuals.overrideFogStart = 512.0f;
        editorState.replayVisuals.overrideFogEnd = 512.0f;

        BlockOverrideKeyframe blockFixture = new BlockOverrideKeyframe();
        blockFixture.setBlock(
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getX(),
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getY(),
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getZ(),
                Blocks.PURPLE_SHULKER_BOX.defaultBlockState()
        );
        KeyframeTrack blockTrack = new KeyframeTrack(BlockOverrideKeyframeType.INSTANCE);
        blockTrack.keyframesByTick.put(1, blockFixture);
        // The scene is changed only under a write stamp, and the finally always releases it, even
        // if the add throws.
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            scene.keyframeTracks.add(blockTrack);
        } finally {
            editorState.release(stamp);
        }
        return editorState;
    }

    /**
     * Also places the box in the client level, matching the keyframe fixture. Flag 3 is block
     * update plus client notify. Does nothing when there is no level.
     */
    private static void runtimeSmokePlaceBlockOutlineClientFixture(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        mc.level.setBlock(
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS,
                Blocks.PURPLE_SHULKER_BOX.defaultBlockState(),
                3
        );
    }

    /**
     * Splits 0xRRGGBB into 0..1 channels, e.g. 0x4EA3D8 gives 78/255≈0.306, 163/255≈0.639,
     * 216/255≈0.847.
     */
    private static float[] rgbToUnitFloats(int rgb) {
        return new float[]{
                ((rgb >> 16) & 0xFF) / 255.0f,
                ((rgb >> 8) & 0xFF) / 255.0f,
                (rgb & 0xFF) / 255.0f
        };
    }

    /**
     * Eight blocks above the camera entity; with pitch -82 it looks nearly straight up, since
     * negative pitch is upward in Minecraft.
     */
    private static Vec3 runtimeSmokeVisualInvariantCameraPosition(Entity camera) {
        return new Vec3(camera.getX(), camera.getY() + 8.0D, camera.getZ());
    }

    private static float runtimeSmokeVisualInvariantCameraYaw() {
        return 0.0f;
    }

    private static float runtimeSmokeVisualInvariantCameraPitch() {
        return -82.0f;
    }

    /**
     * For the fixture (0, 96, 0) this gives (0.5, 94.9, -3.0): centred on the block in x, 1.1
     * below it and 3 blocks toward -z. With yaw 0 and pitch 0 it looks level along +z at the box.
     */
    private static Vec3 runtimeSmokeBlockOutlineCameraPosition(Entity camera) {
        return new Vec3(
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getX() + 0.5D,
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getY() - 1.1D,
                RUNTIME_SMOKE_BLOCK_OUTLINE_FIXTURE_POS.getZ() - 3.0D
        );
    }

    private static float runtimeSmokeBlockOutlineCameraYaw() {
        return 0.0f;
    }

    private static float runtimeSmokeBlockOutlineCameraPitch() {
        return 0.0f;
    }

    private static String chooseRuntimeSmokeH264Encoder(int width, int height) {
        return chooseRuntimeSmokeH264EncoderForDelivery(width, height, VideoCodec.H264.getEncoders());
    }

    /**
     * Picks the first of "h264_videotoolbox", then "libx264", that appears in the list, else the
     * first listed encoder; the pick always goes through encoderForDelivery with the size and the
     * full list. Returns null for a null or empty list.
     */
    static String chooseRuntimeSmokeH264EncoderForDelivery(int width, int height, String[] encoders) {
        if (encoders == null || encoders.length == 0) {
            return null;
        }
        for (String preferred : new String[]{"h264_videotoolbox", "libx264"}) {
            for (String encoder : encoders) {
                if (preferred.equals(encoder)) {
                    return H264ExportCompatibilityPlan.encoderForDelivery(encoder, width, height, encoders);
                }
            }
        }
        return H264ExportCompatibilityPlan.encoderForDelivery(encoders[0], width, height, encoders);
    }

}
