package com.mivefen.flashreplay.cinematic.project;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A range of one source replay, with the takes made of it. Every take in the list must carry this
 * shotId.
 */
public class CinematicShot {
    public UUID shotId = UUID.randomUUID();
    public UUID sceneId = null;
    public UUID sourceId = null;
    public String name = "Shot";
    public String notes = "";
    public ShotStatus status = ShotStatus.DRAFT;
    public int sourceStartTick = 0;
    public int sourceEndTick = 0;
    public final List<CinematicTake> takes = new ArrayList<>();
    public UUID activeTakeId = null;
    /** May be null after loading a project written before review notes existed. */
    private List<CinematicReviewNote> reviewNotes = new ArrayList<>();

    /**
     * The shot's review notes, never null; the list is live.
     */
    public List<CinematicReviewNote> reviewNotes() {
        if (this.reviewNotes == null) {
            this.reviewNotes = new ArrayList<>();
        }
        return this.reviewNotes;
    }

    /**
     * The range must lie within 0..totalTicks with start not after end. An empty range (start ==
     * end) is allowed, so an empty replay still gets a shot.
     */
    public void validateRange(int totalTicks) {
        if (this.sourceStartTick < 0) {
            throw new IllegalArgumentException("Shot start tick is negative: " + this.sourceStartTick);
        }
        if (this.sourceEndTick < this.sourceStartTick) {
            throw new IllegalArgumentException("Shot end tick " + this.sourceEndTick + " is before start tick " + this.sourceStartTick);
        }
        if (this.sourceEndTick > totalTicks) {
            throw new IllegalArgumentException("Shot end tick " + this.sourceEndTick + " is past the replay end " + totalTicks);
        }
    }
}
