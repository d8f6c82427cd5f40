/*
 * Plain data holder for one review note attached to a shot, with a fresh random id.
 */
package com.mivefen.flashreplay.cinematic.project;

import java.util.UUID;

public class CinematicReviewNote {
    public UUID noteId = UUID.randomUUID();
    public long createdAtEpochMs = 0L;
    public String author = "";
    public String text = "";

    public CinematicReviewNote() {
    }

    /**
     * Null author or text become empty strings, and a negative timestamp is clamped to zero.
     */
    public CinematicReviewNote(String author, String text, long createdAtEpochMs) {
        this.author = author == null ? "" : author;
        this.text = text == null ? "" : text;
        this.createdAtEpochMs = Math.max(0L, createdAtEpochMs);
    }
}
