/*
 * Holds one subtitle: its text, the tick range it covers and an optional speaker UUID. The speaker
 * is stored as a string and parsed back when read.
 */
package com.mivefen.flashreplay.state;

import imgui.lordbanana.type.ImString;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class DialogueCue {
    public String text = "";
    public int startTick = 0;
    public int endTick = 0;
    @Nullable
    public String speaker = null;
    @Nullable
    public transient ImString textEditField = null;

    public DialogueCue() {
    }

    public DialogueCue(String text, int startTick, int endTick, @Nullable UUID speaker) {
        this.text = text;
        this.startTick = startTick;
        this.endTick = endTick;
        this.speaker = speaker == null ? null : speaker.toString();
    }

    public @Nullable UUID speaker() {
        if (this.speaker == null) {
            return null;
        }
        try {
            return UUID.fromString(this.speaker);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public void setSpeaker(@Nullable UUID speaker) {
        this.speaker = speaker == null ? null : speaker.toString();
    }

    public DialogueCue copy() {
        DialogueCue c = new DialogueCue(this.text, this.startTick, this.endTick, null);
        // Copies the raw string, so even an unparseable speaker survives the copy. The edit field
        // is left null.
        c.speaker = this.speaker;
        return c;
    }
}
