/*
 * Checks how EditorState.applyKeyframes turns the current scene's tracks into calls on a
 * KeyframeHandler at a given tick. RecordingHandler logs each call as a string so the order and
 * values can be compared directly. The tests cover interpolation for several keyframe kinds, the
 * rule that only the first enabled track of a kind is applied, and what happens past the end of
 * every track depending on alwaysApplyLastKeyframe.
 */
package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TimeOfDayKeyframe;
import com.mivefen.flashreplay.keyframe.impl.WeatherKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimeOfDayKeyframeType;
import com.mivefen.flashreplay.keyframe.types.WeatherKeyframeType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EditorStateApplyKeyframesTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void gameFolder() {
        // The real-time mapping reads the config, which lives under the game folder.
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    @Test
    void applyAtATickHandsEachTrackValueToTheHandler() {
        EditorState state = stateWith(
                track(CameraKeyframeType.INSTANCE, Map.of(
                        0, new CameraKeyframe(new Vector3d(0, 64, 0), 0, 0, 0, InterpolationType.LINEAR),
                        20, new CameraKeyframe(new Vector3d(10, 64, 20), 40, 0, 0, InterpolationType.LINEAR))),
                track(FOVKeyframeType.INSTANCE, Map.of(0, new FOVKeyframe(50, InterpolationType.HOLD), 20, new FOVKeyframe(90))),
                track(TimeOfDayKeyframeType.INSTANCE, Map.of(
                        0, new TimeOfDayKeyframe(1000, InterpolationType.LINEAR), 20, new TimeOfDayKeyframe(3000))),
                track(WeatherKeyframeType.INSTANCE, Map.of(5, new WeatherKeyframe(WeatherOverride.RAINING), 30, new WeatherKeyframe(WeatherOverride.CLEAR))));
        RecordingHandler handler = new RecordingHandler(false);

        // Tick 10 sits halfway between the keyframes at 0 and 20.
        state.applyKeyframes(handler, 10);

        // Camera x 0 to 10 gives 5, z 0 to 20 gives 10 and yaw 0 to 40 gives 20. FOV stays at 50
        // because the keyframe at tick 0 uses HOLD. Time goes linearly from 1000 to 3000, giving
        // 2000. Weather is RAINING, set at tick 5 and next changed at 30.
        assertEquals(List.of("camera 5.0 64.0 10.0 20.0", "fov 50.0", "time 2000", "weather RAINING"), handler.received);
    }

    @Test
    void firstEnabledTrackOfAChangeKindWins() {
        KeyframeTrack disabled = track(FOVKeyframeType.INSTANCE, Map.of(0, new FOVKeyframe(10), 20, new FOVKeyframe(10)));
        disabled.enabled = false;
        // The disabled track is skipped, and of the two enabled ones only the first (40) is sent,
        // so 80 never appears.
        EditorState state = stateWith(disabled,
                track(FOVKeyframeType.INSTANCE, Map.of(0, new FOVKeyframe(40), 20, new FOVKeyframe(40))),
                track(FOVKeyframeType.INSTANCE, Map.of(0, new FOVKeyframe(80), 20, new FOVKeyframe(80))));
        RecordingHandler handler = new RecordingHandler(false);

        state.applyKeyframes(handler, 10);

        assertEquals(List.of("fov 40.0"), handler.received);
    }

    @Test
    void pastEveryTrackTheLatestLastKeyframeIsHeldOnlyWhenTheHandlerAsks() {
        // At tick 40 the first track ended at 20 and the second at 10, while the third has not
        // reached its only keyframe at 100.
        EditorState state = stateWith(
                track(FOVKeyframeType.INSTANCE, Map.of(0, new FOVKeyframe(30), 20, new FOVKeyframe(60))),
                track(FOVKeyframeType.INSTANCE, Map.of(5, new FOVKeyframe(70), 10, new FOVKeyframe(50))),
                track(FOVKeyframeType.INSTANCE, Map.of(100, new FOVKeyframe(110))));
        RecordingHandler holding = new RecordingHandler(true);
        RecordingHandler plain = new RecordingHandler(false);

        state.applyKeyframes(holding, 40);
        state.applyKeyframes(plain, 40);

        // The holding handler gets 60, the last keyframe of the track that ended latest (tick 20
        // beats 10). The plain handler gets nothing.
        assertEquals(List.of("fov 60.0"), holding.received);
        assertEquals(List.of(), plain.received);
    }

    private static EditorState stateWith(KeyframeTrack... tracks) {
        EditorState state = new EditorState();
        // Tracks go into scene 0, the scene that applyKeyframes reads in these tests.
        state.getCurrentScene(0).keyframeTracks.addAll(List.of(tracks));
        return state;
    }

    private static KeyframeTrack track(KeyframeType<?> type, Map<Integer, Keyframe> keyframes) {
        KeyframeTrack track = new KeyframeTrack(type);
        track.keyframesByTick.putAll(keyframes);
        return track;
    }

    /**
     * Records only the four kinds the tests use. The camera entry keeps position and yaw but drops
     * pitch and roll, and holdLast is what alwaysApplyLastKeyframe reports.
     */
    private static final class RecordingHandler implements KeyframeHandler {
        final List<String> received = new ArrayList<>();
        private final boolean holdLast;

        RecordingHandler(boolean holdLast) {
            this.holdLast = holdLast;
        }

        @Override
        public boolean alwaysApplyLastKeyframe() {
            return holdLast;
        }

        @Override
        public void applyCameraPosition(Vector3d position, double yaw, double pitch, double roll) {
            received.add("camera " + position.x + " " + position.y + " " + position.z + " " + yaw);
        }

        @Override
        public void applyFov(float fov) {
            received.add("fov " + fov);
        }

        @Override
        public void applyTimeOfDay(int timeOfDay) {
            received.add("time " + timeOfDay);
        }

        @Override
        public void applyWeather(WeatherOverride weatherMode) {
            received.add("weather " + weatherMode);
        }
    }
}
