package com.mivefen.flashreplay.client;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Pure, vanilla-free policy decisions for replay/editor client chrome mixins.
 */
public final class ReplayClientChromePolicy {
    private ReplayClientChromePolicy() {
    }

    /**
     * Always true during an active replay. Outside replay, preserve
     * vanilla's result.
     */
    public static boolean localSkinLookupResult(boolean replayActive,
                                                BooleanSupplier vanillaLocalPlayer) {
        // Checked before the replay test, so a null supplier fails even while a replay is active.
        Objects.requireNonNull(vanillaLocalPlayer, "vanillaLocalPlayer");
        if (replayActive) {
            return true;
        }
        return vanillaLocalPlayer.getAsBoolean();
    }

    /**
     * Refreshes the fonts for the new language, then clears the cached
     * combo texts.
     */
    public static void refreshEditorLanguageResources(String languageCode,
                                                      Consumer<String> refreshFonts,
                                                      Runnable clearComboTextCache) {
        Objects.requireNonNull(languageCode, "languageCode");
        Objects.requireNonNull(refreshFonts, "refreshFonts");
        Objects.requireNonNull(clearComboTextCache, "clearComboTextCache");
        // Fonts are refreshed before the cache is cleared, so combo texts rebuilt afterwards are
        // measured with the new language's fonts.
        refreshFonts.accept(languageCode);
        clearComboTextCache.run();
    }

    /**
     * Cancels the game debug overlay only while an export is running.
     */
    public static void cancelDebugOverlayIfExporting(boolean exporting,
                                                     Runnable cancelRender) {
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (exporting) {
            cancelRender.run();
        }
    }

    /**
     * Appends the recorder diagnostic line, if any, after vanilla's game
     * information instead of replacing it.
     */
    public static void appendRecorderDebugLine(List<String> gameInformation,
                                               @Nullable String recorderDebugLine) {
        Objects.requireNonNull(gameInformation, "gameInformation");
        // A null line adds nothing; existing entries are never removed or replaced.
        if (recorderDebugLine != null) {
            gameInformation.add(recorderDebugLine);
        }
    }

    /**
     * While the replay UI is active the mouse counts as grabbed only when it
     * is routed to the game; during an export it is never grabbed. Otherwise
     * vanilla decides.
     */
    public static Optional<Boolean> mouseGrabbedOverride(boolean replayUiActive,
                                                         BooleanSupplier mouseRoutedToGame,
                                                         boolean exporting) {
        Objects.requireNonNull(mouseRoutedToGame, "mouseRoutedToGame");
        // The replay UI takes precedence over export: with both true, the result follows mouse
        // routing rather than being false.
        if (replayUiActive) {
            return Optional.of(mouseRoutedToGame.getAsBoolean());
        }
        if (exporting) {
            return Optional.of(false);
        }
        // Empty means the mixin keeps vanilla's own value.
        return Optional.empty();
    }

    /**
     * Only export matters here; the replay UI alone does not cancel mouse use.
     */
    public static void cancelMouseUseIfExporting(boolean exporting,
                                                 Runnable cancelMouseUse) {
        Objects.requireNonNull(cancelMouseUse, "cancelMouseUse");
        if (exporting) {
            cancelMouseUse.run();
        }
    }

    /**
     * A grab is cancelled in either state, but a release is cancelled only with the replay UI
     * active, so during an export alone vanilla can still release the mouse.
     */
    public static void cancelMouseGrabIfUiOrExporting(boolean replayUiActive,
                                                      boolean exporting,
                                                      Runnable cancelGrab) {
        Objects.requireNonNull(cancelGrab, "cancelGrab");
        if (replayUiActive || exporting) {
            cancelGrab.run();
        }
    }

    public static void cancelMouseReleaseIfUiActive(boolean replayUiActive,
                                                    Runnable cancelRelease) {
        Objects.requireNonNull(cancelRelease, "cancelRelease");
        if (replayUiActive) {
            cancelRelease.run();
        }
    }
}
