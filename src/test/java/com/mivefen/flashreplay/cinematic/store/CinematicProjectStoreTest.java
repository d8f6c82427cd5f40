/*
 * Exercises how CinematicProjectStore persists cinematic projects. The first test builds a project
 * from replay metadata and adds a shot, a take and a take status. It then saves the project,
 * reopens it by id, compares each edited field and finds the project by its replay UUID. The
 * second test overrides writeJsonFile so that one atomic save of the project file fails. It then
 * checks that recovering pending transactions afterwards keeps the later successful save and not
 * the failed draft.
 */
package com.mivefen.flashreplay.cinematic.store;

import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectActions;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectFactory;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.TakeStatus;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CinematicProjectStoreTest {
    @Test
    void projectFromReplaySurvivesSaveAndReopen(@TempDir Path dataDirectory) {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.replayIdentifier = UUID.randomUUID();
        metadata.name = "Castle siege";
        metadata.totalTicks = 1200;
        // The factory already creates a first scene with a shot named "Shot 1" that ends at
        // totalTicks 1200. That is why the reopened scene has two shots and the first one ends at
        // 1200.
        CinematicProject project = CinematicProjectFactory.createFromReplay(metadata, dataDirectory.resolve("siege.zip"));
        CinematicShot second = CinematicProjectActions.createShot(project, project.activeSceneId,
                project.sources.getFirst().sourceId, "Breach", 300, 600);
        // Given null, createTake adds a take to the active shot, which is Breach just after its
        // creation. The assertions below show that it lands there as "Take 2" and becomes the
        // active take.
        CinematicTake retake = CinematicProjectActions.createTake(project, null);
        // The status goes to the active take, which is the retake just made.
        CinematicProjectActions.setActiveTakeStatus(project, TakeStatus.SELECTED);

        CinematicProjectStore store = new CinematicProjectStore(dataDirectory);
        store.saveProject(project);
        CinematicProject reopened = store.loadProject(project.projectId);

        assertNotNull(reopened);
        assertEquals(metadata.replayIdentifier, reopened.sources.getFirst().replayUuid);
        List<CinematicShot> shots = reopened.scenes.getFirst().shots;
        assertEquals(List.of("Shot 1", "Breach"), shots.stream().map(shot -> shot.name).toList());
        assertEquals(1200, shots.get(0).sourceEndTick);
        CinematicShot reopenedSecond = shots.get(1);
        assertEquals(second.shotId, reopenedSecond.shotId);
        assertEquals(300, reopenedSecond.sourceStartTick);
        assertEquals(600, reopenedSecond.sourceEndTick);
        // Take names are numbered within each shot: the first take that Breach got on creation,
        // then the retake.
        assertEquals(List.of("Take 1", "Take 2"), reopenedSecond.takes.stream().map(take -> take.name).toList());
        CinematicTake reopenedRetake = reopenedSecond.takes.get(1);
        assertEquals(retake.takeId, reopenedRetake.takeId);
        assertEquals(TakeStatus.SELECTED, reopenedRetake.status);
        assertEquals(retake.editorStateRef, reopenedRetake.editorStateRef);
        assertEquals(retake.takeId, reopened.activeTakeId);
        assertTrue(store.findProjectByReplayUuid(metadata.replayIdentifier).isPresent());
    }

    @Test
    void failedAtomicSaveIsNotReplayedOverTheRetry(@TempDir Path dataDirectory) {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.replayIdentifier = UUID.randomUUID();
        CinematicProject project = CinematicProjectFactory.createFromReplay(metadata, dataDirectory.resolve("siege.zip"));
        // A one-element array lets the anonymous store subclass read a flag that the test flips
        // between saves, because a captured local must be effectively final.
        boolean[] failPublish = {false};
        CinematicProjectStore store = new CinematicProjectStore(dataDirectory) {
            @Override
            void writeJsonFile(Path path, String json) {
                // Only the write to this project's own file fails; writes to any other path still
                // go through to the real implementation.
                if (failPublish[0] && path.equals(projectPath(project.projectId))) {
                    throw new IllegalStateException("disk full");
                }
                super.writeJsonFile(path, json);
            }
        };
        store.saveProjectAtomically(project);
        project.name = "Lost draft";
        failPublish[0] = true;
        // This save throws from the project file write while the name is "Lost draft".
        assertThrows(IllegalStateException.class, () -> store.saveProjectAtomically(project));
        failPublish[0] = false;
        project.name = "Final cut";
        store.saveProjectAtomically(project);

        // Recovery runs after the retry has succeeded. The final assertion requires that nothing
        // left from the failed save overwrites the newer name.
        store.recoverPendingTransactions(new CinematicProjectIndexStore(store));

        assertEquals("Final cut", store.loadProject(project.projectId).name);
    }
}
