package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StudioModeLayoutTest {
    @TempDir
    Path configFolder;
    private Field loadedConfig;
    private Object previousConfig;

    /** FlashReplay's config, loaded from a fresh folder as at the first start. */
    @BeforeEach
    void loadConfig() throws Exception {
        loadedConfig = FlashReplay.class.getDeclaredField("config");
        loadedConfig.setAccessible(true);
        previousConfig = loadedConfig.get(null);
        loadedConfig.set(null, FlashReplayConfigV1.loadFromFolder(configFolder));
    }

    @AfterEach
    void restoreConfig() throws Exception {
        loadedConfig.set(null, previousConfig);
    }

    @Test
    void switchingModesLaysOutTheOpenedWindowsAndTheLayoutIsSaved() {
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        Set<String> opened = config.internal.openedWindows;
        // Opened from the menu bar in the default SIMPLE mode.
        opened.add(WindowType.PLAYER_LIST.windowId());
        opened.add(WindowType.CAPTURE_HUB.windowId());
        assertTrue(StudioModeLayout.isWindowOpenAndRendered(StudioMode.SIMPLE, opened, WindowType.CAPTURE_HUB));

        // DIRECTOR closes the managed capture hub, keeps the player list and opens Actors.
        FlashReplay.setStudioMode(StudioMode.DIRECTOR);
        assertEquals(Set.of("player_list", "actors"), opened);
        assertTrue(StudioModeLayout.isWindowOpenAndRendered(StudioMode.DIRECTOR, opened, WindowType.ACTORS));
        assertFalse(StudioModeLayout.showsSceneVisuals(StudioMode.DIRECTOR, opened));

        // Back in SIMPLE, Actors is closed; an Actors id left in the set is not drawn there.
        FlashReplay.setStudioMode(StudioMode.SIMPLE);
        assertEquals(Set.of("player_list"), opened);
        opened.add(WindowType.ACTORS.windowId());
        assertFalse(StudioModeLayout.isWindowOpenAndRendered(StudioMode.SIMPLE, opened, WindowType.ACTORS));
        assertTrue(StudioModeLayout.showsSceneVisuals(StudioMode.SIMPLE, opened));

        config.saveToDefaultFolder();
        FlashReplayConfigV1 reloaded = FlashReplayConfigV1.loadFromFolder(configFolder);
        assertEquals(StudioMode.SIMPLE, reloaded.interfaceOptions.studioMode());
        assertEquals(Set.of("player_list", "actors"), reloaded.internal.openedWindows);
    }

    @Test
    void theMenuOffersTheCurveEditorAndMetricsOnlyWhereTheModeDrawsThem() {
        // SIMPLE shows no curve editor, so its two plot windows are neither drawn nor offered.
        assertFalse(WindowType.CINEMATIC_CURVE_EDITOR.rendersIn(StudioMode.SIMPLE));
        assertFalse(WindowType.CINEMATIC_METRICS.rendersIn(StudioMode.SIMPLE));
        assertTrue(WindowType.CINEMATIC_PROJECT.rendersIn(StudioMode.SIMPLE));
        assertTrue(WindowType.CINEMATIC_METRICS.rendersIn(StudioMode.PRO));
    }

    @Test
    void onlyANewlyOpenedActorsWindowClosesTheTimeline() {
        assertTrue(StudioModeLayout.closesTimelineOnInitialWindowOpen(WindowType.ACTORS, true));
        // Not again on later frames, and not for other windows.
        assertFalse(StudioModeLayout.closesTimelineOnInitialWindowOpen(WindowType.ACTORS, false));
        assertFalse(StudioModeLayout.closesTimelineOnInitialWindowOpen(WindowType.CAPTURE_HUB, true));
    }
}
