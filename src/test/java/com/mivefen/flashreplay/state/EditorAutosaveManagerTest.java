/*
 * Exercises crash recovery for the editor. EditorAutosaveStore keeps snapshots under
 * data/autosave, EditorAutosaveService writes them in the background, CleanShutdownMarker is a
 * file recording a clean exit, and EditorAutosaveManager joins them. Each test plays a first run
 * through captureLaunchCrashState and autosave, ends it cleanly or not, then launches a fresh
 * manager over the same folder and asks checkForRecovery what to do. The third test also saves a
 * take in the project store after the autosave, so the manual save is the newer one.
 */
package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditorAutosaveManagerTest {

    @TempDir
    static Path gameDir;
    @TempDir
    Path data;

    @BeforeAll
    static void gameFolder() {
        // Manual saves are looked up in the editor-state folders under the game folder.
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    @Test
    void afterAnUncleanExitTheNewestAutosaveIsOffered() {
        UUID replay = UUID.randomUUID();
        autosaveRun(replay, false);

        // The second launch finds the first run's snapshot and no marker, so recovery is offered.
        EditorAutosaveManager.RecoveryOffer offer = launch().checkForRecovery(replay);

        assertEquals(EditorAutosaveStore.RecoveryDecision.OFFER_RECOVERY, offer.decision());
        assertTrue(offer.shouldOffer());
        EditorState recovered = offer.recoveredState();
        // The recovered state carries the FOV 35 keyframe at tick 12 that autosaveRun stored.
        assertEquals(35f, ((FOVKeyframe) recovered.getCurrentScene(0).keyframeTracks.getFirst().keyframesByTick.get(12)).fov);
        assertEquals(replay, offer.replayUuid());
    }

    @Test
    void afterACleanExitTheAutosavesAreDiscarded() {
        UUID replay = UUID.randomUUID();
        autosaveRun(replay, true);

        EditorAutosaveManager secondRun = launch();
        EditorAutosaveManager.RecoveryOffer offer = secondRun.checkForRecovery(replay);

        assertEquals(EditorAutosaveStore.RecoveryDecision.DISCARD_CLEAN_EXIT, offer.decision());
        assertFalse(offer.shouldOffer());
        // A clean exit leaves no snapshot behind for that replay.
        assertNull(secondRun.store().newestSnapshot(replay));
    }

    @Test
    void aTakeSavedInTheProjectStoreAfterTheAutosaveIsNotOfferedForReplacement() throws Exception {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.replayIdentifier = UUID.randomUUID();
        CinematicProjectStore projects = new CinematicProjectStore(data);
        EditorAutosaveStore store = new EditorAutosaveStore(data.resolve("autosave"));
        EditorAutosaveService writer = new EditorAutosaveService(store);
        // The first run never calls onCleanExit, so this case is an unclean exit too; only the
        // newer manual save can turn the offer down.
        EditorAutosaveManager firstRun = new EditorAutosaveManager(store, writer, marker());
        firstRun.captureLaunchCrashState();
        CinematicRuntimeEditor editor = CinematicRuntimeEditor.open(projects, new CinematicProjectIndexStore(projects), metadata, data.resolve("castle.zip"), null);
        KeyframeTrack track = new KeyframeTrack(FOVKeyframeType.INSTANCE);
        track.keyframesByTick.put(10, new FOVKeyframe(40));
        editor.current().getCurrentScene(0).keyframeTracks.add(track);
        // The snapshot holds the track with only its tick 10 keyframe.
        firstRun.autosave(metadata.replayIdentifier, editor.current());
        // File times run on a coarser clock than the autosave's stamp.
        Thread.sleep(50);
        track.keyframesByTick.put(20, new FOVKeyframe(60));
        // The saved take has ticks 10 and 20 and is written after the snapshot. shutdown then
        // waits for the pending background write.
        editor.saveActiveTake();
        writer.shutdown(5000);

        // The installed backend lets the second launch compare the autosave with the project
        // store's take. It is reset in finally so later tests do not see it.
        EditorStateManager.installBackend(CinematicRuntimeEditor.open(projects, new CinematicProjectIndexStore(projects), metadata, data.resolve("castle.zip"), null));
        try {
            EditorAutosaveManager.RecoveryOffer offer = launch().checkForRecovery(metadata.replayIdentifier);
            assertEquals(EditorAutosaveStore.RecoveryDecision.DISCARD_MANUAL_NEWER, offer.decision());
        } finally {
            EditorStateManager.reset();
        }
    }

    /** One run of the editor that autosaves a state and then either exits cleanly or stops dead. */
    private void autosaveRun(UUID replay, boolean cleanExit) {
        EditorAutosaveStore store = new EditorAutosaveStore(data.resolve("autosave"));
        EditorAutosaveService writer = new EditorAutosaveService(store);
        EditorAutosaveManager manager = new EditorAutosaveManager(store, writer, marker());
        // The launch's crash state is captured before any autosave, as a real start would do.
        manager.captureLaunchCrashState();
        EditorState state = new EditorState();
        KeyframeTrack track = new KeyframeTrack(FOVKeyframeType.INSTANCE);
        track.keyframesByTick.put(12, new FOVKeyframe(35));
        state.getCurrentScene(0).keyframeTracks.add(track);

        manager.autosave(replay, state);

        if (cleanExit) {
            // A clean exit goes through the manager.
            manager.onCleanExit();
        } else {
            // A crash after the background write: the snapshot is on disk, the marker never written.
            writer.shutdown(5000);
        }
    }

    /**
     * Builds a manager the way a new game launch would, over the same autosave folder and marker.
     */
    private EditorAutosaveManager launch() {
        EditorAutosaveStore store = new EditorAutosaveStore(data.resolve("autosave"));
        EditorAutosaveManager manager = new EditorAutosaveManager(store, new EditorAutosaveService(store), marker());
        manager.captureLaunchCrashState();
        return manager;
    }

    private CleanShutdownMarker marker() {
        // The marker lives inside the autosave folder under the name ".clean-shutdown".
        return new CleanShutdownMarker(data.resolve("autosave").resolve(".clean-shutdown"));
    }
}
