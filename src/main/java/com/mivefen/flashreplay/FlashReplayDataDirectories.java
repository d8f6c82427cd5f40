/*
 * Maps out the mod's data folders and files by resolving paths under a game directory or a data
 * directory, without touching the disk. The per-game-directory list methods each return an
 * immutable one-element list built from the public data directory.
 */
package com.mivefen.flashreplay;

import java.nio.file.Path;
import java.util.List;

public final class FlashReplayDataDirectories {

    public static final String PUBLIC_DIRECTORY_NAME = "flashreplay";

    private FlashReplayDataDirectories() {
    }

    public static Path publicDataDirectory(Path gameDir) {
        return gameDir.resolve(PUBLIC_DIRECTORY_NAME);
    }

    /**
     * List.of gives an immutable list, so callers must copy it before adding folders.
     */
    public static List<Path> dataDirectories(Path gameDir) {
        return List.of(publicDataDirectory(gameDir));
    }

    public static Path replayFolder(Path dataDirectory) {
        return dataDirectory.resolve("replays");
    }

    public static Path skinCatalogFolder(Path dataDirectory) {
        return dataDirectory.resolve("skins");
    }

    public static Path actorPresetsFolder(Path dataDirectory) {
        return dataDirectory.resolve("actor_presets");
    }

    /**
     * For example, dataDirectory "data" gives data/capture/clips.json.
     */
    public static Path captureCatalogFile(Path dataDirectory) {
        return dataDirectory.resolve("capture").resolve("clips.json");
    }

    public static Path exportDeliverablesCatalogFile(Path dataDirectory) {
        return dataDirectory.resolve("exports").resolve("deliverables.json");
    }

    /**
     * Shares the exports folder with the deliverables catalog and differs only in file name.
     */
    public static Path exportQueueFile(Path dataDirectory) {
        return dataDirectory.resolve("exports").resolve("queue.json");
    }

    /**
     * Equivalent to a one-element list of gameDir/flashreplay/replays.
     */
    public static List<Path> replayFolders(Path gameDir) {
        return List.of(replayFolder(publicDataDirectory(gameDir)));
    }

    public static Path editorStatesFolder(Path dataDirectory) {
        return dataDirectory.resolve("editor_states");
    }

    public static List<Path> editorStatesFolders(Path gameDir) {
        return List.of(editorStatesFolder(publicDataDirectory(gameDir)));
    }

    /**
     * Nested inside editor_states, so autosaves sit beside the saved editor states.
     */
    public static Path editorAutosaveFolder(Path dataDirectory) {
        return editorStatesFolder(dataDirectory).resolve("autosave");
    }

    /**
     * Resolves to <data>/editor_states/autosave/.clean-shutdown.
     */
    public static Path cleanShutdownMarkerFile(Path dataDirectory) {
        return editorAutosaveFolder(dataDirectory).resolve(".clean-shutdown");
    }

    public static Path cinematicProjectsFolder(Path dataDirectory) {
        return dataDirectory.resolve("cinematic_projects");
    }

    public static Path tempFolder(Path dataDirectory) {
        return dataDirectory.resolve("temp");
    }

    public static List<Path> tempFolders(Path gameDir) {
        return List.of(tempFolder(publicDataDirectory(gameDir)));
    }
}
