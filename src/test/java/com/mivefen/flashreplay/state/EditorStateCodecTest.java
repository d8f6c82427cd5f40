/*
 * Round-trips EditorState through EditorStateCodec's JSON. The first test saves seven kinds of
 * tracks with mixed interpolation and one disabled track, then compares type, enabled flag, ticks,
 * interpolation and the produced change for each keyframe. The second edits the saved JSON so one
 * track names an unknown type and checks that this track is dropped and the actors' track indices
 * are shifted to match. The third saves equipment while disconnected and loads it while a client
 * connection with an empty frozen registry is set.
 */
package com.mivefen.flashreplay.state;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FogKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TickrateKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TimeOfDayKeyframe;
import com.mivefen.flashreplay.keyframe.impl.WeatherKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorEquipmentKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FogKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimeOfDayKeyframeType;
import com.mivefen.flashreplay.keyframe.types.WeatherKeyframeType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EditorStateCodecTest {

    @Test
    void tracksOfSeveralKindsSurviveSaveAndLoad() {
        EditorState state = new EditorState();
        EditorScene scene = state.getCurrentScene(0);
        scene.keyframeTracks.add(track(CameraKeyframeType.INSTANCE, Map.of(
                0, new CameraKeyframe(new Vector3d(1, 64, 2), 10, -5, 0, InterpolationType.LINEAR),
                40, new CameraKeyframe(new Vector3d(9, 70, -3), 100, 20, 5, InterpolationType.HERMITE))));
        // This FOV track is index 1, which is disabled below to check that the enabled flag is
        // saved.
        scene.keyframeTracks.add(track(FOVKeyframeType.INSTANCE, Map.of(5, new FOVKeyframe(45, InterpolationType.EASE_IN))));
        // The speed track holds a TickrateKeyframe.
        scene.keyframeTracks.add(track(SpeedKeyframeType.INSTANCE, Map.of(0, new TickrateKeyframe(10, InterpolationType.HOLD))));
        scene.keyframeTracks.add(track(TimeOfDayKeyframeType.INSTANCE, Map.of(12, new TimeOfDayKeyframe(6000))));
        scene.keyframeTracks.add(track(WeatherKeyframeType.INSTANCE, Map.of(7, new WeatherKeyframe(WeatherOverride.RAINING))));
        scene.keyframeTracks.add(track(FogKeyframeType.INSTANCE, Map.of(3, new FogKeyframe(2, 30, new float[]{0.1f, 0.2f, 0.3f}))));
        scene.keyframeTracks.add(track(ActorMotionKeyframeType.INSTANCE, Map.of(
                8, new ActorMotionKeyframe(new Vector3d(4, 65, 4), 90, 0, 80, true, false, true))));
        scene.keyframeTracks.get(1).enabled = false;

        EditorState loaded = EditorStateCodec.fromJson(EditorStateCodec.toJson(state));

        List<KeyframeTrack> tracks = loaded.getCurrentScene(0).keyframeTracks;
        assertEquals(scene.keyframeTracks.size(), tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            KeyframeTrack before = scene.keyframeTracks.get(i);
            KeyframeTrack after = tracks.get(i);
            assertEquals(before.keyframeType, after.keyframeType);
            assertEquals(before.enabled, after.enabled);
            assertEquals(before.keyframesByTick.keySet(), after.keyframesByTick.keySet());
            for (Map.Entry<Integer, Keyframe> entry : before.keyframesByTick.entrySet()) {
                Keyframe read = after.keyframesByTick.get(entry.getKey());
                assertEquals(entry.getValue().interpolationType(), read.interpolationType());
                // Comparing the changes each keyframe produces checks the stored values without
                // needing equals on the keyframes themselves.
                assertEquals(entry.getValue().createChange(), read.createChange());
            }
        }
    }

    @Test
    void unreadableTracksAreDroppedAndActorIndicesRemapped() {
        EditorState state = new EditorState();
        EditorScene scene = state.getCurrentScene(0);
        scene.keyframeTracks.add(track(FOVKeyframeType.INSTANCE, Map.of(0, new FOVKeyframe(50))));
        scene.keyframeTracks.add(track(ActorMotionKeyframeType.INSTANCE, Map.of()));
        // Tracks are FOV at index 0 and actor motion at 1 and 2.
        scene.keyframeTracks.add(track(ActorMotionKeyframeType.INSTANCE, Map.of()));
        Actor kept = new Actor(UUID.randomUUID(), "Kept", 0);
        kept.tracks.motionTrackIndex = 2;
        kept.tracks.actionTrackIndex = 0;
        Actor lost = new Actor(UUID.randomUUID(), "Lost", 0);
        // Lost points at track 1, the one about to become unreadable.
        lost.tracks.motionTrackIndex = 1;
        scene.actors().addAll(List.of(kept, lost));

        // The middle track names a kind this build no longer knows.
        JsonObject saved = JsonParser.parseString(EditorStateCodec.toJson(state)).getAsJsonObject();
        // scenes[0].keyframeTracks[1].keyframeType is overwritten with an id that has no
        // registered type.
        saved.getAsJsonArray("scenes").get(0).getAsJsonObject().getAsJsonArray("keyframeTracks").get(1)
                .getAsJsonObject().addProperty("keyframeType", "flashreplay:keyframe/retired_kind");
        EditorScene loaded = EditorStateCodec.fromJson(saved.toString()).getCurrentScene(0);

        // Only the old tracks 0 and 2 remain, now at positions 0 and 1.
        assertEquals(List.of(FOVKeyframeType.INSTANCE, ActorMotionKeyframeType.INSTANCE),
                loaded.keyframeTracks.stream().<KeyframeType<?>>map(t -> t.keyframeType).toList());
        // Kept's motion index drops from 2 to 1 because one track before it was removed. Its
        // action index 0 lies before the removed track, so it stays 0.
        assertEquals(1, loaded.actors().get(0).tracks.motionTrackIndex);
        assertEquals(0, loaded.actors().get(0).tracks.actionTrackIndex);
        // Lost's track is gone, so its index becomes -1.
        assertEquals(-1, loaded.actors().get(1).tracks.motionTrackIndex);
    }

    @Test
    void equipmentSavedOutsideAWorldLoadsInsideOne() {
        EditorState state = new EditorState();
        state.getCurrentScene(0).keyframeTracks.add(track(ActorEquipmentKeyframeType.INSTANCE,
                Map.of(0, new ActorEquipmentKeyframe(new ActorIdentity()))));
        // Saved while Minecraft has no connection.
        String saved = EditorStateCodec.toJson(state);

        // Loaded again while connected, when items are read with the world's registries.
        Minecraft.getInstance().setConnection(new ClientPacketListener(new RegistryAccess.ImmutableRegistryAccess(List.of()).freeze()));
        try {
            List<KeyframeTrack> tracks = EditorStateCodec.fromJson(saved).getCurrentScene(0).keyframeTracks;
            assertEquals(1, tracks.size());
            // The single equipment keyframe at tick 0 must survive the load.
            assertEquals(Set.of(0), tracks.get(0).keyframesByTick.keySet());
        } finally {
            Minecraft.getInstance().setConnection(null);
        }
    }

    private static KeyframeTrack track(KeyframeType<?> type, Map<Integer, Keyframe> keyframes) {
        KeyframeTrack track = new KeyframeTrack(type);
        track.keyframesByTick.putAll(keyframes);
        return track;
    }
}
