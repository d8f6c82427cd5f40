package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.record.ReplayHealthState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The board as a node graph: one node per shot, scenes as rows and shots in board order along
 * each row, and a link from each shot to the next shot of its scene on the same source, marking
 * whether the cut continues the source ticks, skips some or repeats some. Node, pin and link ids
 * are distinct and never 0 (0 means "none" to the node editor).
 */
public final class CinematicShotGraphModel {
    private static final float COLUMN_SPACING = 220.0f;
    private static final float ROW_SPACING = 130.0f;

    private CinematicShotGraphModel() {
    }

    public enum NodeQuality {
        DRAFT,
        READY,
        WARNING,
        ERROR
    }

    public enum LinkRelation {
        CONTIGUOUS,
        GAP,
        OVERLAP
    }

    public record Graph(List<Node> nodes, List<Link> links) {
        public Graph {
            nodes = List.copyOf(nodes);
            links = List.copyOf(links);
        }
    }

    public record Node(
            long id,
            float x,
            float y,
            boolean active,
            NodeQuality quality,
            String shotName,
            String sceneName,
            int startTick,
            int endTick,
            int durationTicks,
            long inputPinId,
            long outputPinId,
            @Nullable UUID sceneId,
            @Nullable UUID shotId
    ) {
    }

    /**
     * deltaTicks is the size of the gap or overlap, never negative; 0 for a contiguous cut.
     */
    public record Link(long id, long fromPinId, long toPinId, LinkRelation relation, int deltaTicks) {
    }

    public static Graph fromBoard(@Nullable CinematicProjectBoardModel.Board board) {
        if (board == null || board.shots().isEmpty()) {
            return new Graph(List.of(), List.of());
        }
        List<CinematicProjectBoardModel.ShotRow> shots = board.shots();
        long linkIdBase = 3L * shots.size();
        List<Node> nodes = new ArrayList<>();
        List<Link> links = new ArrayList<>();
        Map<Object, Integer> rowOfScene = new HashMap<>();
        Map<Object, Integer> columnsInScene = new HashMap<>();
        Map<Object, Integer> lastShotOfScene = new HashMap<>();
        for (int i = 0; i < shots.size(); i++) {
            CinematicProjectBoardModel.ShotRow shot = shots.get(i);
            // Shots without a scene id are grouped by scene name.
            Object sceneKey = shot.sceneId() != null ? shot.sceneId() : shot.sceneName();
            int row = rowOfScene.computeIfAbsent(sceneKey, key -> rowOfScene.size());
            int column = columnsInScene.merge(sceneKey, 1, Integer::sum) - 1;
            long nodeId = 3L * i + 1L;
            nodes.add(new Node(
                    nodeId,
                    column * COLUMN_SPACING,
                    row * ROW_SPACING,
                    shot.activeShot(),
                    quality(shot),
                    shot.shotName(),
                    shot.sceneName(),
                    shot.sourceStartTick(),
                    shot.sourceEndTick(),
                    shot.durationTicks(),
                    nodeId + 1L,
                    nodeId + 2L,
                    shot.sceneId(),
                    shot.shotId()));

            Integer previousIndex = lastShotOfScene.put(sceneKey, i);
            if (previousIndex != null) {
                CinematicProjectBoardModel.ShotRow previous = shots.get(previousIndex);
                if (Objects.equals(previous.sourceId(), shot.sourceId())) {
                    // For example, 0-100 then 100-200 is contiguous, 0-100 then 120-200 a gap of 20
                    // and 0-100 then 90-200 an overlap of 10.
                    int delta = shot.sourceStartTick() - previous.sourceEndTick();
                    LinkRelation relation = delta == 0 ? LinkRelation.CONTIGUOUS : delta > 0 ? LinkRelation.GAP : LinkRelation.OVERLAP;
                    long previousNodeId = 3L * previousIndex + 1L;
                    links.add(new Link(linkIdBase + links.size() + 1L, previousNodeId + 2L, nodeId + 1L, relation, Math.abs(delta)));
                }
            }
        }
        return new Graph(nodes, links);
    }

    /**
     * A rejected shot or a source that cannot be opened is an error; a source with issues or an
     * empty range a warning; otherwise the shot's review status decides.
     */
    private static NodeQuality quality(CinematicProjectBoardModel.ShotRow shot) {
        ReplayHealthState health = shot.sourceHealth();
        if (shot.shotStatus() == ShotStatus.REJECTED
                || health == ReplayHealthState.DAMAGED
                || health == ReplayHealthState.UNSUPPORTED
                || health == ReplayHealthState.MISSING_SOURCE) {
            return NodeQuality.ERROR;
        }
        if (health == ReplayHealthState.WARNING || health == ReplayHealthState.RECOVERABLE || shot.durationTicks() <= 0) {
            return NodeQuality.WARNING;
        }
        return shot.shotStatus() == ShotStatus.READY ? NodeQuality.READY : NodeQuality.DRAFT;
    }
}
