package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native file dialogs (LWJGL's tinyfd, which the game ships) run on their own thread so the
 * render thread keeps drawing. Each future completes with the chosen path, or null when the
 * dialog was cancelled; callers hop back to the client thread themselves.
 */
public final class AsyncFileDialogs {
    private AsyncFileDialogs() {
    }

    /**
     * @param filterDescription shown next to the filter, e.g. "mp4"
     * @param extension         the extension files are filtered by, without the dot
     */
    public static CompletableFuture<String> saveFileDialog(@Nullable String defaultDirectory, String defaultName,
                                                           String filterDescription, String extension) {
        String defaultPath = defaultDirectory == null || defaultDirectory.isBlank()
                ? defaultName
                : Path.of(defaultDirectory).resolve(defaultName).toString();
        return run("save", () -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(1);
                patterns.put(stack.UTF8("*." + extension)).flip();
                return TinyFileDialogs.tinyfd_saveFileDialog("Save", defaultPath, patterns, filterDescription);
            }
        });
    }

    public static CompletableFuture<String> openFolderDialog(@Nullable String defaultDirectory) {
        return run("folder", () -> TinyFileDialogs.tinyfd_selectFolderDialog("Select folder", folderPath(defaultDirectory)));
    }

    /** Any file; the description names what is wanted. */
    public static CompletableFuture<String> openFileDialog(@Nullable String defaultDirectory, String filterDescription) {
        return run("open", () -> TinyFileDialogs.tinyfd_openFileDialog(filterDescription, folderPath(defaultDirectory),
                null, filterDescription, false));
    }

    /** Files with the extension (without the dot). */
    public static CompletableFuture<String> openFileDialog(@Nullable String defaultDirectory, String filterDescription,
                                                           String extension) {
        return run("open", () -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(1);
                patterns.put(stack.UTF8("*." + extension)).flip();
                return TinyFileDialogs.tinyfd_openFileDialog(filterDescription, folderPath(defaultDirectory),
                        patterns, filterDescription, false);
            }
        });
    }

    private static String folderPath(@Nullable String defaultDirectory) {
        if (defaultDirectory == null || defaultDirectory.isBlank()) {
            return "";
        }
        // tinyfd treats a path ending in a separator as a folder to start in.
        return defaultDirectory.endsWith("/") || defaultDirectory.endsWith("\\")
                ? defaultDirectory
                : defaultDirectory + java.io.File.separator;
    }

    private static CompletableFuture<String> run(String kind, Supplier<String> dialog) {
        CompletableFuture<String> future = new CompletableFuture<>();
        FlashReplayThreads.newPlatform("flashreplay-file-dialog-" + kind, () -> {
            try {
                future.complete(dialog.get());
            } catch (Throwable t) {
                FlashReplay.LOGGER.error("File dialog failed", t);
                future.completeExceptionally(t);
            }
        }).start();
        return future;
    }
}
