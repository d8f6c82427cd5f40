package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndex;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexEntry;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Window that lists the locally indexed cinematic projects, opens one through its recorded
 * source replay, and saves the project of the cinematic editor bound to the current replay.
 *
 * <p><b>Recents are deterministic.</b> Derived locally from the on-disk index, sorted by the
 * existing {@code updatedAtEpochMs}.
 *
 * <p>The index is cached briefly rather than reloaded every frame.
 */
public final class CinematicProjectSelectorWindow {

    /** Maximum number of recent projects surfaced, bounded and deterministic. */
    private static final int RECENT_LIMIT = 5;

    /**
     * The index is re-read from disk at most once per this interval. Opening the window or saving
     * a project resets it early.
     */
    private static final long CACHE_TTL_MS = 2_000L;

    @Nullable private static List<CinematicProjectIndexEntry> cachedEntries;
    @Nullable private static List<CinematicProjectIndexEntry> cachedRecent;
    /**
     * Written only on a reload, so the TTL counts from the last disk read.
     */
    private static long cachedAtMs;

    private CinematicProjectSelectorWindow() {
    }

    /**
     * @param open  the editor's open flag, closable via the window X
     * @param firstFrame whether the window was just opened (places it and drops the cached index)
     */
    public static void render(ImBoolean open, boolean firstFrame) {
        // Place the window in the shared cinematic workbench seat.
        if (firstFrame) {
            ImGuiViewport viewport = ImGui.getMainViewport();
            FloatingWorkbenchLayout.Rect seat =
                    FloatingWorkbenchLayout.cinematicProject(FloatingWorkbenchLayout.from(viewport), ReplayUI.getUiScale());
            ImGui.setNextWindowPos(seat.x(), seat.y(), ImGuiCond.Appearing, 0f, 0f);
            ImGui.setNextWindowSize(seat.width(), seat.height(), ImGuiCond.Appearing);
            // Dropping the cache on open makes entries() reload the index on this same frame.
            cachedEntries = null;
            cachedRecent = null;
        }

        // Minimum size is 320x120; the maximum is effectively unbounded.
        ImGui.setNextWindowSizeConstraints(320.0f, 120.0f, 5000.0f, 5000.0f);

        String title = I18n.get("flashreplay.cinematic_project_selector");
        if (ImGui.begin(title + "###CinematicProjectSelector", open, ImGuiWindowFlags.NoFocusOnAppearing)) {
            // Shared breadcrumb trail.
            ReplayUIBreadcrumb.render();

            List<CinematicProjectIndexEntry> entries = entries();
            boolean hasProjects = !entries.isEmpty();
            if (!hasProjects) {
                renderEmptyState();
            } else {
                renderRecentSection(entries);
                renderProjectListSection(entries);
            }
            renderCreateSection();
        }
        // end() must run even when begin() returns false, which happens when the window is
        // collapsed or clipped, so it sits outside the if.
        ImGui.end();
    }

    private static void renderEmptyState() {
        ReplayUIEmptyState.render("",
                I18n.get("flashreplay.cinematic_project_selector.empty_title"),
                I18n.get("flashreplay.cinematic_project_selector.empty_hint"));
    }

    /** Bounded, deterministic recent list (newest first) as one-click open rows. */
    private static void renderRecentSection(List<CinematicProjectIndexEntry> entries) {
        boolean open = ImGuiHelper.beginBrandedSectionCard(
                "CinematicProjectSelector_Recent",
                I18n.get("flashreplay.cinematic_project_selector.recent_header"), "", true);
        if (open) {
            // cachedRecent is normally filled together with cachedEntries. The fallback covers a
            // frame where it was cleared on its own.
            List<CinematicProjectIndexEntry> recents = cachedRecent != null ? cachedRecent : computeRecent(entries);
            for (int i = 0; i < recents.size(); i++) {
                CinematicProjectIndexEntry entry = recents.get(i);
                // The same project can appear both here and in the full list. The "recent_" and
                // "row_" prefixes keep their widget IDs apart.
                ImGui.pushID("recent_" + i);
                renderOpenButton(entry, displayName(entry) + "  " + relativeUpdated(entry.updatedAtEpochMs));
                ImGui.popID();
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    /** Full local project list as a compact table with one-click open rows. */
    private static void renderProjectListSection(List<CinematicProjectIndexEntry> entries) {
        boolean open = ImGuiHelper.beginBrandedSectionCard(
                "CinematicProjectSelector_Projects",
                I18n.get("flashreplay.cinematic_project_selector.projects_header"), "", true);
        if (open) {
            // NoSavedSettings | RowBg | BordersInnerH | SizingStretchProp
            int flags = 24784;
            if (ImGui.beginTable("##CinematicProjectSelectorTable", 4, flags)) {
                ImGui.tableSetupColumn(
                        I18n.get("flashreplay.cinematic_project_selector.column_name"),
                        ImGuiTableColumnFlags.WidthStretch);
                ImGui.tableSetupColumn(
                        I18n.get("flashreplay.cinematic_project_selector.column_updated"),
                        ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(96));
                ImGui.tableSetupColumn(
                        I18n.get("flashreplay.cinematic_project_selector.column_source"),
                        ImGuiTableColumnFlags.WidthStretch);
                ImGui.tableSetupColumn(
                        I18n.get("flashreplay.cinematic_project_selector.column_actions"),
                        ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(72));
                ImGui.tableHeadersRow();
                for (int i = 0; i < entries.size(); i++) {
                    CinematicProjectIndexEntry entry = entries.get(i);
                    ImGui.pushID("row_" + i);
                    renderProjectRow(entry);
                    ImGui.popID();
                }
                ImGui.endTable();
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderProjectRow(CinematicProjectIndexEntry entry) {
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.textUnformatted(displayName(entry));

        ImGui.tableNextColumn();
        ImGui.textDisabled(relativeUpdated(entry.updatedAtEpochMs));

        ImGui.tableNextColumn();
        Path source = sourcePath(entry);
        // A null source is also not openable, so an unknown source shows both the unknown label
        // and the missing badge.
        boolean openable = isOpenable(source);
        if (source == null) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_project_selector.source_unknown"));
        } else {
            ImGui.textDisabled(source.getFileName().toString());
            ImGuiHelper.tooltip(source.toString());
        }
        if (!openable) {
            ImGui.sameLine();
            ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.ERROR,
                    I18n.get("flashreplay.cinematic_project_selector.source_missing"),
                    I18n.get("flashreplay.cinematic_project_selector.source_missing_tooltip"));
        }

        ImGui.tableNextColumn();
        renderOpenButton(entry, I18n.get("flashreplay.cinematic_project_selector.open"), source, openable);
    }

    private static void renderOpenButton(CinematicProjectIndexEntry entry, String label) {
        Path source = sourcePath(entry);
        renderOpenButton(entry, label, source, isOpenable(source));
    }

    private static void renderOpenButton(CinematicProjectIndexEntry entry, String label,
                                         @Nullable Path source, boolean openable) {
        if (!openable) {
            ImGui.beginDisabled();
        }
        // The projectId in the hidden ID part keeps buttons with identical labels distinct within
        // one ID scope.
        boolean clicked = ReplayUIButtons.secondarySmallButton(label + "##openProject_" + entry.projectId);
        if (!openable) {
            ImGui.endDisabled();
            // beginDisabled swallows hover, so explain why the open is unavailable (source not a file).
            ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_project_selector.open_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        // openable already implies a non-null source. The extra check makes the non-null argument
        // explicit.
        if (clicked && openable && source != null) {
            openProject(source);
        }
    }

    private static void renderCreateSection() {
        // Primary create button, disabled with a reason tooltip when no replay is bound.
        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        UUID currentReplay = currentReplayUuid();
        boolean canCreate = currentReplay != null;
        String label = I18n.get("flashreplay.cinematic_project_selector.create_from_current");
        if (!canCreate) {
            ImGui.beginDisabled();
        }
        boolean clicked = ReplayUIButtons.primaryButton(label);
        if (!canCreate) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_project_selector.create_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        if (clicked && canCreate) {
            createFromCurrentReplay();
        }
    }

    /**
     * Saves the project of the cinematic editor bound to the current replay via
     * {@link CinematicRuntimeEditor#saveIfNeeded()} and drops the cached index.
     *
     * @return {@code true} iff a project was saved (false when no editor is bound to a replay).
     */
    public static boolean createFromCurrentReplay() {
        CinematicRuntimeEditor editor = boundEditor();
        if (editor == null) {
            return false;
        }
        editor.saveIfNeeded();
        // Clearing both caches makes the next frame reload the index instead of waiting out the
        // TTL.
        cachedEntries = null;
        cachedRecent = null;
        ReplayUI.setInfoOverlayShort(
                I18n.get("flashreplay.cinematic_project_selector.created", editor.project().name));
        return true;
    }

    /** Opens the selected project's source replay. */
    private static void openProject(Path sourceReplay) {
        FlashReplay.openReplayWorld(sourceReplay);
    }

    private static List<CinematicProjectIndexEntry> entries() {
        long now = System.currentTimeMillis();
        // Within the TTL the same list instance is returned every frame.
        if (cachedEntries != null && now - cachedAtMs < CACHE_TTL_MS) {
            return cachedEntries;
        }
        cachedEntries = loadEntries();
        cachedRecent = computeRecent(cachedEntries);
        cachedAtMs = now;
        return cachedEntries;
    }

    /** Deterministic, bounded recents: newest {@code updatedAtEpochMs} first, capped. */
    private static List<CinematicProjectIndexEntry> computeRecent(List<CinematicProjectIndexEntry> entries) {
        List<CinematicProjectIndexEntry> sorted = new ArrayList<>(entries);
        // Sorts a copy so the full table keeps its index order. List.sort is stable, so entries
        // with equal timestamps keep their index order too.
        sorted.sort(Comparator.comparingLong((CinematicProjectIndexEntry e) -> e.updatedAtEpochMs).reversed());
        int shown = Math.min(RECENT_LIMIT, sorted.size());
        // subList is a view of sorted, and copying detaches the cached recents from it. Example: 8
        // entries give the newest 5; 3 entries give all 3.
        return new ArrayList<>(sorted.subList(0, shown));
    }

    private static List<CinematicProjectIndexEntry> loadEntries() {
        // Load the persisted on-disk index. A failure must not take down the render loop,
        // so an empty list degrades to the empty state.
        try {
            CinematicProjectStore projectStore = new CinematicProjectStore(FlashReplay.getPublicDataDirectory());
            CinematicProjectIndexStore indexStore = new CinematicProjectIndexStore(projectStore);
            CinematicProjectIndex index = indexStore.loadIndex();
            // Copied so the cached list does not share storage with the loaded index object.
            return new ArrayList<>(index.entries);
        } catch (Exception e) {
            FlashReplay.LOGGER.error("Cinematic project selector: failed to load the project index", e);
            return new ArrayList<>();
        }
    }

    /** The replay bound to the cinematic editor, or null when none is bound. */
    @Nullable
    private static UUID currentReplayUuid() {
        CinematicRuntimeEditor editor = boundEditor();
        return editor == null ? null : editor.boundReplayUuid();
    }

    /** The current cinematic editor if it is bound to a replay, otherwise null. */
    @Nullable
    private static CinematicRuntimeEditor boundEditor() {
        CinematicRuntimeEditor editor =
                EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        // An editor that exists but has no bound replay counts as none. That also disables the
        // create button.
        return editor != null && editor.boundReplayUuid() != null ? editor : null;
    }

    private static String displayName(CinematicProjectIndexEntry entry) {
        // Null or blank names fall back to the localized "untitled" label.
        return entry.name != null && !entry.name.isBlank()
                ? entry.name
                : I18n.get("flashreplay.cinematic_project_selector.untitled");
    }

    @Nullable
    private static Path sourcePath(CinematicProjectIndexEntry entry) {
        if (entry.lastKnownPath == null || entry.lastKnownPath.isBlank()) {
            return null;
        }
        try {
            // Path.of throws for strings the file system cannot parse. Such entries are treated
            // like a missing path.
            return Path.of(entry.lastKnownPath);
        } catch (Exception e) {
            return null;
        }
    }

    /** A project is openable only when its recorded source replay is a real file. */
    private static boolean isOpenable(@Nullable Path source) {
        // Files.isRegularFile is false for directories and for paths that do not exist or cannot
        // be read.
        return source != null && Files.isRegularFile(source);
    }

    /** Localized relative age of the epoch-ms updated value. */
    private static String relativeUpdated(long updatedAtEpochMs) {
        long deltaMs = System.currentTimeMillis() - updatedAtEpochMs;
        // Unset (non-positive) timestamps and timestamps in the future both read as "just now"
        // rather than as a negative age.
        if (updatedAtEpochMs <= 0L || deltaMs < 0L) {
            return I18n.get("flashreplay.cinematic_project_selector.updated_just_now");
        }
        Duration delta = Duration.ofMillis(deltaMs);
        // Each unit is truncated and the largest nonzero one wins. Example: 90 minutes reads as 1
        // hour, 25 hours as 1 day, and under a minute as just now.
        long days = delta.toDays();
        if (days > 0) {
            return I18n.get("flashreplay.cinematic_project_selector.updated_days", days);
        }
        long hours = delta.toHours();
        if (hours > 0) {
            return I18n.get("flashreplay.cinematic_project_selector.updated_hours", hours);
        }
        long minutes = delta.toMinutes();
        if (minutes > 0) {
            return I18n.get("flashreplay.cinematic_project_selector.updated_minutes", minutes);
        }
        return I18n.get("flashreplay.cinematic_project_selector.updated_just_now");
    }
}
