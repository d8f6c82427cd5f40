package com.mivefen.flashreplay.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Pure logic for subtitle behavior. */
public final class DialogueCues {
    private DialogueCues() {
    }

    /**
     * A subtitle is visible for every tick in {@code [startTick,endTick)}.
     * Empty and zero-length cues are kept as user data but cannot become visible.
     */
    public static boolean isActiveAt(@Nullable DialogueCue cue, int tick) {
        if (cue == null) return false;
        // End is exclusive. Example: start 20, end 40 is visible on ticks 20 to 39, not on 40.
        if (cue.endTick <= cue.startTick) return false;
        if (isBlank(cue.text)) return false;
        return cue.startTick <= tick && tick < cue.endTick;
    }

    /**
     * Subtitles STACK: overlapping cues are all returned, in storage order.
     * No cue is hidden just because another one is active.
     */
    public static List<DialogueCue> activeAt(@Nullable List<DialogueCue> cues, int tick) {
        if (cues == null) return Collections.emptyList();
        List<DialogueCue> active = null;
        for (DialogueCue cue : cues) {
            if (isActiveAt(cue, tick)) {
                // The list is allocated only when a cue matches. Null entries are skipped through
                // isActiveAt.
                if (active == null) active = new ArrayList<>();
                active.add(cue);
            }
        }
        // With no match, an immutable shared empty list is returned.
        return active == null ? Collections.emptyList() : active;
    }

    /** A cue with no visible text has nothing to render. */
    public static boolean isBlank(@Nullable String text) {
        // Whitespace-only text counts as blank.
        return text == null || text.isBlank();
    }
}
