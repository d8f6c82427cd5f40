/*
 * Checks that a marker can become a shot's source range. CinematicShotPromotion.fromMarker turns a
 * marker into a name and a tick range, and CinematicProjectActions.createShot builds a shot from
 * those values in a project made from replay metadata. A second case covers a marker that has no
 * range.
 */
package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CinematicShotPromotionTest {
    @Test
    void shotPromotedFromMarkerGetsTheMarkersRange() {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.replayIdentifier = UUID.randomUUID();
        metadata.totalTicks = 2000;
        CinematicProject project = CinematicProjectFactory.createFromReplay(metadata, Path.of("duel.zip"));
        ReplayMarker marker = new ReplayMarker(0xFF0000, null, "Final blow", null, ReplayMarker.MarkerType.COMBAT, null,
                null, null, null, null, null, new ReplayMarker.MarkerRange(840, 960), null, null, null, null, null);

        // fromMarker gets the marker, the tick 900 and the length 100. The marker carries the
        // range 840 to 960, and the result follows that range rather than the tick.
        CinematicShotPromotion.PromotionRange range = CinematicShotPromotion.fromMarker(marker, 900, 100).orElseThrow();
        CinematicShot shot = CinematicProjectActions.createShot(project, project.activeSceneId,
                project.sources.getFirst().sourceId, range.name(), range.startTick(), range.endTick());

        assertEquals("Final blow", shot.name);
        assertEquals(840, shot.sourceStartTick);
        assertEquals(960, shot.sourceEndTick);
        // Creating a shot also makes it the project's active shot.
        assertEquals(shot.shotId, project.activeShotId);
        // Without a range, the marker tick starts a shot of the default length.
        ReplayMarker plain = new ReplayMarker(0xFF0000, null, null);
        // This marker has no label either, so the name is built from the tick, "Marker 900", and
        // the end is the tick plus the length: 900 + 100 = 1000.
        assertEquals(new CinematicShotPromotion.PromotionRange("Marker 900", 900, 1000),
                CinematicShotPromotion.fromMarker(plain, 900, 100).orElseThrow());
    }
}
