/*
 * Holds chat components created once at class load. Each key is prefixed with "flashreplay.", so
 * SAVE_REPLAY looks up the translation key "flashreplay.save_replay" when it is shown.
 */
package com.mivefen.flashreplay;

import net.minecraft.network.chat.Component;

public final class FlashReplayTextComponents {

    public static final Component FLASH_REPLAY = text("flash_replay");
    public static final Component FLASH_REPLAY_OPTIONS = text("flash_replay_options");
    public static final Component SAVE_REPLAY = text("save_replay");
    public static final Component EDIT_REPLAY = text("edit_replay");
    public static final Component REPLAY_NAME = text("replay_name");
    public static final Component FILENAME = text("filename");
    public static final Component DELETE_REPLAY = text("delete_replay");
    public static final Component CONFIRM_DELETE_REPLAY = text("confirm_delete_replay");
    public static final Component CONFIRM_DELETE_REPLAY_MESSAGE = text("confirm_delete_replay_message");
    public static final Component ERROR_SAVING_REPLAY = text("error_saving_replay");
    public static final Component RECORDING_FOLDER_MISSING = text("recording_folder_missing");
    public static final Component COMBINE_WITH_OTHER_REPLAY = text("combine_with_other_replay");
    public static final Component SAVE_CHANGES = text("save_changes");
    public static final Component UNABLE_TO_EDIT_REPLAY = text("unable_to_edit_replay");
    /**
     * A literal line break, shown as is rather than looked up as a translation key.
     */
    public static final Component NEWLINE = literal("\n");

    private FlashReplayTextComponents() {
    }

    private static Component text(String key) {
        // Adds the prefix so that short names such as "filename" map to the key
        // "flashreplay.filename".
        return Component.translatable("flashreplay." + key);
    }

    private static Component literal(String value) {
        return Component.literal(value);
    }

}
