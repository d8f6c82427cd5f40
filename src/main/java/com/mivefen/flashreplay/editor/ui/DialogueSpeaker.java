package com.mivefen.flashreplay.editor.ui;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Names the speaker of a dialogue cue for the dialogue panel and the captions.
 */
public final class DialogueSpeaker {
    private DialogueSpeaker() {}

    /**
     * The speaker's actor label or live in-game name, or {@code null} for no speaker or one that
     * cannot be resolved (the caller picks the fallback text).
     */
    @Nullable
    public static String displayName(@Nullable UUID speaker) {
        return EntityNameResolver.resolveFrom(speaker,
                EntityNameResolver::actorDisplayName,
                EntityNameResolver::levelEntityName);
    }
}
