/*
 * Draws a floating ImGui window that lists the current editor scene's dialogue cues. The list is
 * filtered by a search term and grouped under collapsible sections, one per speaker, and each row
 * offers a speaker chip, a text preview, a draggable duration bar and a remove button. render
 * opens the window, and renderInner does the per-frame work: it resets context-bound state, builds
 * groups from the editor's cue snapshot, renders each row and applies any removal only after the
 * loop. All UI state lives in static fields, so expanded rows, the open speaker picker and a drag
 * in progress persist between frames until the EditorState reference or its scene index changes.
 * Edits write straight into DialogueCue fields and then call markDirty on the EditorState.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.DialogueSpeaker;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.DialogueCue;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mojang.authlib.GameProfile;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

// Floating panel listing the current scene's dialogue cues, grouped by speaker.
public class DialoguePanelWindow {

    /**
     * Length in ticks of a cue created by the add button; a replay cursor at tick 300 yields a cue
     * spanning 300 to 340.
     */
    private static final int DEFAULT_CUE_LENGTH = 40;
    /**
     * Unscaled pixel height of the multiline text box in the detailed editor.
     */
    private static final float TEXT_INPUT_HEIGHT = 48.0f;

    private static final String GLYPH_SUBTITLES = "\uE02C";
    private static final String GLYPH_ADD = "\uE03B";
    private static final String GLYPH_RECORD_VOICE = "\uE88E";
    private static final String GLYPH_PERSON = "\uE88E";
    private static final String GLYPH_PERSON_SEARCH = "\uE8B6";
    private static final String GLYPH_CLOSE = "\uE5CD";
    private static final String GLYPH_SKIP_NEXT = "\uE044";
    private static final String GLYPH_SUBTITLES_OFF = "\uEF4F";

    /**
     * Unscaled pixel sizes of the duration bar; each edge grip takes DURATION_EDGE_GRIP pixels,
     * leaving 104 for the draggable body at scale 1.
     */
    private static final int DURATION_BAR_WIDTH = 120;
    private static final int DURATION_BAR_HEIGHT = 14;
    private static final int DURATION_EDGE_GRIP = 8;
    private static final int ROW_TRAILING_RESERVE = 120;
    /**
     * Preview length cap in characters; longer text is cut here and given an ellipsis.
     */
    private static final int PREVIEW_CHARS = 60;

    /**
     * Cue filter text, kept across frames and read, trimmed and lower-cased in renderInner.
     */
    private static final ImString cueSearch = ImGuiHelper.createResizableImString("");

    // Cues with their detailed editor open (session UI state).
    private static final Set<DialogueCue> expandedCues =
            Collections.newSetFromMap(new IdentityHashMap<>());

    // Drag-to-resize state.
    private static DialogueCue durationDragCue = null;
    /**
     * Tells which handle owns the drag: durationDragEndEdge selects the end grip over the start
     * grip, and durationDragBody marks a whole-bar move, which the edge handlers check so they
     * ignore it.
     */
    private static boolean durationDragEndEdge = false;
    private static boolean durationDragBody = false;
    /**
     * Tick and mouse values captured when a drag begins; each frame recomputes the cue from these,
     * so rounding does not build up as the mouse moves.
     */
    private static int durationDragStartTick0;
    private static int durationDragEndTick0;
    private static float durationDragMouseX0;
    /**
     * Set when at least one speaker section renders open, and cleared only through
     * resetRuntimeSmokeRenderedGroups.
     */
    private static boolean runtimeSmokeRenderedGroups = false;

    /**
     * Picker state: the search text, the player list it produced, and the single cue whose picker
     * is open, or null when none is.
     */
    private static final ImString speakerSearch = ImGuiHelper.createResizableImString("");
    private static final List<PlayerInfo> speakerCandidates = new ArrayList<>();
    private static DialogueCue speakerPickerTarget = null;

    /**
     * Last seen editor and scene, used to detect a context switch; starting at null and -1 makes
     * the first frame with an editor reset everything.
     */
    private static EditorState lastEditorState = null;
    private static int lastSceneIndex = -1;

    private DialoguePanelWindow() {
    }

    // ---- entry point ---------------------------------------------------

    public static void render(ImBoolean open, boolean newlyOpened) {
        // Position and size come from the floating layout only on the frame the window is newly
        // opened, and ImGuiCond.Appearing keeps them from overriding the user's later moves and
        // resizes.
        if (newlyOpened) {
            ImGuiViewport vp = ImGui.getMainViewport();
            FloatingWorkbenchLayout.Rect rect = FloatingWorkbenchLayout.dialogue(
                    FloatingWorkbenchLayout.from(vp), ReplayUI.getUiScale());
            ImGui.setNextWindowPos(rect.x(), rect.y(), ImGuiCond.Appearing, 0f, 0f);
            ImGui.setNextWindowSize(rect.width(), rect.height(), ImGuiCond.Appearing);
        }
        // Applied every frame, so the window cannot be shrunk below 300 by 120.
        ImGui.setNextWindowSizeConstraints(300f, 120f, 5000f, 5000f);

        String title = I18n.get("flashreplay.dialogue.title");
        int windowFlags = ImGuiWindowFlags.NoFocusOnAppearing;
        // The text after ### is the ImGui ID, so the window keeps its place and state while the
        // localized title changes; end must be called whether or not begin returns true.
        if (ImGui.begin(title + "###DialoguePanel", open, windowFlags)) {
            renderInner();
        }
        ImGui.end();
    }

    // ---- main render ---------------------------------------------------

    private static void renderInner() {
        // Without an editor there are no cues to show, so the panel prints a notice and stops.
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            ImGui.textWrapped(I18n.get("flashreplay.dialogue.no_editor"));
            return;
        }

        // Any scene/editor-context switch resets every panel-local selection,
        // picker, expanded-row and drag-state reference before this frame
        // renders.
        resetPickerOnContextChange(editorState);

        // The header's add button can add a cue this frame, before the snapshot below is taken.
        renderHeader(editorState);
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        ImGui.inputTextWithHint("##cueSearch",
                I18n.get("flashreplay.dialogue.search_hint"), cueSearch);

        // This full list, not the filtered one, is handed to each row, so snap-to-next considers
        // every cue in the scene even when the search hides some.
        List<DialogueCue> cues = editorState.snapshotDialogueCues();
        if (cues.isEmpty()) {
            renderEmptyState(I18n.get("flashreplay.dialogue.empty_title"),
                    I18n.get("flashreplay.dialogue.empty"));
            return;
        }

        // A term of "120" matches cues whose text or speaker name contains 120, and also any cue
        // whose tick range includes tick 120; see filterCues.
        String term = ImGuiHelper.getString(cueSearch).trim().toLowerCase(Locale.ROOT);
        List<DialogueCue> filtered = term.isEmpty() ? cues : filterCues(cues, term);
        if (filtered.isEmpty()) {
            renderEmptyState(I18n.get("flashreplay.player_list.no_matches_title"),
                    I18n.get("flashreplay.player_list.no_matches"));
            return;
        }

        // Group by speaker: null (no speaker) first, then speakers in order of
        // first appearance.
        Map<UUID, List<DialogueCue>> groups = new LinkedHashMap<>();
        // Putting the null key in first fixes the no-speaker group at the front of the
        // LinkedHashMap's order; it is dropped below if no cue landed in it.
        groups.put(null, new ArrayList<>());
        for (DialogueCue cue : filtered) {
            groups.computeIfAbsent(cue.speaker(), k -> new ArrayList<>()).add(cue);
        }
        if (groups.get(null).isEmpty()) {
            groups.remove(null);
        }
        // Sections start expanded only when there are at most four speaker groups.
        boolean defaultOpen = groups.size() <= 4;

        DialogueCue toRemove = null;
        // rowIndex counts across all groups and also advances past collapsed ones, so the ImGui ID
        // pushed for a row depends only on its position in the filtered list, not on which
        // sections are open.
        int rowIndex = 0;
        for (Map.Entry<UUID, List<DialogueCue>> group : groups.entrySet()) {
            UUID speaker = group.getKey();
            String groupId = speaker == null ? "narrator" : speaker.toString();
            String icon = ImGuiHelper.iconOrEmpty(speaker == null ? GLYPH_RECORD_VOICE : GLYPH_PERSON);
            String label = speakerLabel(speaker) + "  (" + group.getValue().size() + ")";
            if (!ImGuiHelper.beginBrandedSection("DialoguePanel_Speaker" + groupId, label, icon, defaultOpen)) {
                rowIndex += group.getValue().size();
                continue;
            }
            runtimeSmokeRenderedGroups = true;
            int withinGroup = 0;
            for (DialogueCue cue : group.getValue()) {
                ImGui.pushID(rowIndex);
                // A row's remove button only records the cue; removal waits until after the loop
                // so the list is not changed while it is drawn, and at most one cue is removed per
                // frame.
                boolean remove = renderCueRow(editorState, cue, rowIndex, withinGroup, cues);
                if (remove) {
                    toRemove = cue;
                }
                ImGui.popID();
                rowIndex++;
                withinGroup++;
            }
        }

        if (toRemove != null) {
            // Identity-based cleanup of every panel reference that can
            // outlive this cue's removal, so the next frame cannot read a
            // stale DialogueCue reference
            if (speakerPickerTarget == toRemove) {
                speakerPickerTarget = null;
            }
            if (durationDragCue == toRemove) {
                durationDragCue = null;
                durationDragBody = false;
            }
            expandedCues.remove(toRemove);
            // Runs only after the panel's own references to the cue have been cleared above.
            editorState.removeDialogueCue(toRemove);
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.dialogue.removed"));
        }
        // Runs after all rows, catching drags whose handle was not drawn this frame, for example
        // when the cue's section is collapsed or the search filtered it out.
        finalizeDanglingDurationDrag(editorState);
    }

    private static void renderHeader(EditorState editorState) {
        // When the glyph is unavailable, iconOrEmpty gives an empty string and the icon and its
        // spacing are skipped.
        String headIcon = ImGuiHelper.iconOrEmpty(GLYPH_SUBTITLES);
        if (!headIcon.isEmpty()) {
            ImGui.alignTextToFramePadding();
            ImGui.textDisabled(headIcon);
            ImGui.sameLine();
        }
        ImGui.alignTextToFramePadding();
        ImGui.text(I18n.get("flashreplay.dialogue.header"));
        ImGui.sameLine();
        String addIcon = ImGuiHelper.iconOrEmpty(GLYPH_ADD);
        String addLabel = (addIcon.isEmpty() ? "" : addIcon + " ")
                + I18n.get("flashreplay.dialogue.add_cue");
        // Adds a cue at the replay cursor; see addCueAtCursor.
        if (ReplayUIButtons.primaryButton(addLabel)) {
            addCueAtCursor(editorState);
        }
        ImGui.sameLine();
        ImGuiHelper.helpMarker(I18n.get("flashreplay.dialogue.help"));
    }

    // Shared empty/no-results state: icon, title, wrapped hint.
    private static void renderEmptyState(String title, String desc) {
        String icon = ImGuiHelper.iconOrEmpty(GLYPH_SUBTITLES_OFF);
        if (!icon.isEmpty()) {
            ImGui.textDisabled(icon);
        }
        ImGui.text(title);
        ImGui.textWrapped(desc);
    }

    private static List<DialogueCue> filterCues(List<DialogueCue> cues, String term) {
        // The term is also tried as a whole number; a non-numeric term leaves tickTerm null, so
        // only text and speaker name can match.
        Integer tickTerm = null;
        try {
            tickTerm = Integer.parseInt(term);
        } catch (NumberFormatException ignored) {
        }
        List<DialogueCue> out = new ArrayList<>();
        for (DialogueCue cue : cues) {
            boolean textHit = cue.text != null && cue.text.toLowerCase(Locale.ROOT).contains(term);
            // The tick match includes both ends: a cue spanning 100 to 140 matches the terms 100,
            // 120 and 140.
            boolean tickHit = tickTerm != null
                    && tickTerm >= cue.startTick && tickTerm <= cue.endTick;
            // Speaker matching uses the same label as the section header, so searching the
            // no-speaker placeholder text finds cues without a speaker.
            boolean matched = textHit || tickHit
                    || speakerLabel(cue.speaker()).toLowerCase(Locale.ROOT).contains(term);
            if (matched) {
                out.add(cue);
            }
        }
        return out;
    }

    /**
     * Reset before a frame, then read through hasRuntimeSmokeRenderedGroups to learn whether any
     * speaker section was drawn open.
     */
    public static void resetRuntimeSmokeRenderedGroups() {
        runtimeSmokeRenderedGroups = false;
    }

    public static boolean hasRuntimeSmokeRenderedGroups() {
        return runtimeSmokeRenderedGroups;
    }

    // ---- row render ----------------------------------------------------

    private static boolean renderCueRow(EditorState editorState, DialogueCue cue,
                                        int rowIndex, int withinGroup, List<DialogueCue> cues) {
        // Lazily back the text buffer ImString onto this cue, so it lives as
        // long as the DialogueCue itself.
        if (cue.textEditField == null) {
            // Created once from the cue's text; after that the detailed editor edits this buffer
            // and copies it back to cue.text on each change.
            cue.textEditField = ImGuiHelper.createResizableImString(cue.text == null ? "" : cue.text);
        }
        boolean expanded = expandedCues.contains(cue);

        // 1. Index column (disabled gray).
        ImGui.alignTextToFramePadding();
        // One-based position within the speaker group, zero-padded: the first row shows 01, the
        // twelfth 12.
        ImGui.textDisabled(String.format(Locale.ROOT, "%02d", withinGroup + 1));
        ImGui.sameLine();

        // 2. Speaker chip -- click opens the inline picker.
        String chipIcon = ImGuiHelper.iconOrEmpty(cue.speaker() == null ? GLYPH_RECORD_VOICE : GLYPH_PERSON);
        String chipLabel = (chipIcon.isEmpty() ? "" : chipIcon + " ") + speakerLabel(cue.speaker());
        // The ##chip suffix keeps the button's ID constant while its visible speaker name changes.
        if (ReplayUIButtons.secondarySmallButton(chipLabel + "##chip")) {
            openSpeakerPicker(cue);
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.dialogue.pick_speaker"));
        ImGui.sameLine();

        // 3. Single-line preview of the dialogue text; click toggles editor.
        int sliceLen = Math.min(cue.text == null ? 0 : cue.text.length(), PREVIEW_CHARS + 1);
        // Up to 61 characters are taken, one more than the cap, so the next line can tell whether
        // text was cut: a 100-character text shows 60 characters plus an ellipsis, while exactly
        // 60 characters show in full. Newlines become spaces to keep the preview on one line.
        String slice = cue.text == null ? "" : cue.text.substring(0, sliceLen).replace('\n', ' ');
        String preview = slice.length() > PREVIEW_CHARS ? slice.substring(0, PREVIEW_CHARS) + "\u2026" : slice;
        // empty text shows a placeholder
        if (slice.isEmpty()) {
            // Covers both null and empty text.
            preview = I18n.get("flashreplay.dialogue.no_text");
        }
        // Leaves room for the duration bar plus 120 unscaled pixels for the remove button, but
        // never gives the preview less than 80 scaled pixels.
        float reserved = ReplayUI.scaleUi(DURATION_BAR_WIDTH + 120);
        float previewWidth = Math.max(ReplayUI.scaleUi(80), ImGui.getContentRegionAvailX() - reserved);
        // Clicking the preview toggles the cue in expandedCues, which opens or closes its detailed
        // editor below the row.
        if (ImGui.selectable(preview + "##preview", expanded, 0, previewWidth,
                ImGui.getTextLineHeight())) {
            if (expanded) {
                expandedCues.remove(cue);
            } else {
                expandedCues.add(cue);
            }
        }
        ImGui.sameLine();

        // 4. Drag-to-resize duration bar (start tick ~ end tick).
        renderDurationBar(editorState, cue);
        ImGui.sameLine();

        // 5. Remove button (danger style -- destructive).
        boolean removeRequested = false;
        String delIcon = ImGuiHelper.iconOrEmpty(GLYPH_CLOSE);
        // Falls back to the localized remove text when the close glyph is unavailable.
        String delLabel = delIcon.isEmpty() ? I18n.get("flashreplay.dialogue.remove_cue") : delIcon;
        if (ReplayUIButtons.dangerSmallButton(delLabel + "##del")) {
            removeRequested = true;
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.dialogue.remove_cue"));

        // 6. Detailed editor, expanded below the row.
        if (expanded) {
            // Receives the full cue list so snap-to-next can search it.
            renderDetailedEditor(editorState, cue, cues);
        }

        // 7. Inline speaker picker, expanded below the row too.
        if (speakerPickerTarget == cue) {
            // Only one picker can be open, since speakerPickerTarget holds a single cue.
            renderSpeakerPicker(editorState, cue);
        }
        return removeRequested;
    }

    // ---- duration bar (drag to resize) ---------------------------------

    private static void renderDurationBar(EditorState editorState, DialogueCue cue) {
        // All three sizes follow the UI scale, and the same scaled width converts mouse movement
        // into ticks.
        float barWidth = ReplayUI.scaleUi(DURATION_BAR_WIDTH);
        float barHeight = ReplayUI.scaleUi(DURATION_BAR_HEIGHT);
        float grip = ReplayUI.scaleUi(DURATION_EDGE_GRIP);

        float x0 = ImGui.getCursorScreenPosX();
        // Centres the bar vertically in a frame-height row so it lines up with the buttons beside
        // it.
        float y0 = ImGui.getCursorScreenPosY() + (ImGui.getFrameHeight() - barHeight) / 2f;
        ImDrawList drawList = ImGui.getWindowDrawList();

        // Background + body fill + edge grips.
        drawList.addRectFilled(x0, y0, x0 + barWidth, y0 + barHeight,
                ReplayUIPalette.PANEL_DEEP, 3f);
        drawList.addRect(x0, y0, x0 + barWidth, y0 + barHeight,
                ReplayUIPalette.BORDER, 3f);
        // The body uses the info colour at alpha 0x66, while the two grips are drawn opaque.
        int band = ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 0x66);
        drawList.addRectFilled(x0 + grip, y0, x0 + barWidth - grip, y0 + barHeight, band, 2f);
        drawList.addRectFilled(x0, y0, x0 + grip, y0 + barHeight, ReplayUIPalette.STATUS_INFO, 2f);
        drawList.addRectFilled(x0 + barWidth - grip, y0, x0 + barWidth, y0 + barHeight, ReplayUIPalette.STATUS_INFO, 2f);

        // start-edge drag handle
        ImGui.setCursorScreenPos(x0, y0);
        // The drawing above does not move the cursor, so three invisible buttons are laid over the
        // bar side by side with zero spacing: start grip, body, end grip, which at scale 1 are 8,
        // 104 and 8 pixels wide. Each handler must run right after its button, because ImGui's
        // item queries refer to the last item.
        ImGui.invisibleButton("##durStart", grip, barHeight);
        handleDurationEdgeDrag(editorState, cue, false, x0, barWidth);
        ImGui.sameLine(0f, 0f);
        // whole-bar drag -> shift start & end in lock-step
        ImGui.invisibleButton("##durBody", Math.max(1f, barWidth - grip * 2f), barHeight);
        handleDurationBodyDrag(editorState, cue, barWidth);
        // Shown when hovering the body: start, end and a non-negative length.
        ImGuiHelper.tooltip(I18n.get("flashreplay.dialogue.duration_tooltip",
                cue.startTick, cue.endTick, Math.max(0, cue.endTick - cue.startTick)));
        ImGui.sameLine(0f, 0f);
        // end-edge drag handle
        ImGui.invisibleButton("##durEnd", grip, barHeight);
        handleDurationEdgeDrag(editorState, cue, true, x0, barWidth);
    }

    private static void handleDurationEdgeDrag(EditorState editorState, DialogueCue cue,
                                               boolean endEdge, float barX0, float barWidth) {
        // On the frame a grip is pressed, the cue, its current ticks and the mouse x are recorded
        // as the drag origin.
        if (ImGui.isItemActivated()) {
            durationDragCue = cue;
            durationDragEndEdge = endEdge;
            durationDragBody = false;
            durationDragStartTick0 = cue.startTick;
            durationDragEndTick0 = cue.endTick;
            durationDragMouseX0 = ImGui.getMousePosX();
        }
        // Requires the same cue and the same edge, so pressing one grip never moves the other.
        boolean draggingThis = durationDragCue == cue && !durationDragBody && durationDragEndEdge == endEdge;
        if (draggingThis && ImGui.isItemActive()) {
            int duration0 = Math.max(1, durationDragEndTick0 - durationDragStartTick0);
            // The full bar width stands for the cue's original length: a 40-tick cue on a
            // 120-pixel bar moves 1 tick per 3 pixels, so dragging 30 pixels right gives
            // deltaTicks 10.
            float ticksPerPixel = duration0 / barWidth;
            int deltaTicks = Math.round((ImGui.getMousePosX() - durationDragMouseX0) * ticksPerPixel);
            if (endEdge) {
                // The end edge can grow without limit but stays at least one tick after the
                // original start.
                cue.endTick = Math.max(durationDragStartTick0 + 1, durationDragEndTick0 + deltaTicks);
            } else {
                // The start edge stays between 0 and one tick before the original end; dragging a
                // 5..45 cue left by 12 ticks gives startTick 0.
                cue.startTick = Math.max(0, Math.min(durationDragEndTick0 - 1, durationDragStartTick0 + deltaTicks));
            }
        }
        if (draggingThis && ImGui.isItemDeactivated()) {
            // Releasing the grip commits the drag.
            finishDurationDrag(editorState);
        }
    }

    private static void handleDurationBodyDrag(EditorState editorState, DialogueCue cue, float barWidth) {
        if (ImGui.isItemActivated()) {
            durationDragCue = cue;
            durationDragBody = true;
            durationDragStartTick0 = cue.startTick;
            durationDragEndTick0 = cue.endTick;
            durationDragMouseX0 = ImGui.getMousePosX();
        }
        // Only body drags qualify, so an edge drag on the same cue is left to the edge handler.
        boolean draggingThis = durationDragCue == cue && durationDragBody;
        if (draggingThis && ImGui.isItemActive()) {
            int duration0 = Math.max(1, durationDragEndTick0 - durationDragStartTick0);
            float ticksPerPixel = duration0 / barWidth;
            int deltaTicks = Math.round((ImGui.getMousePosX() - durationDragMouseX0) * ticksPerPixel);
            // Both ends shift by the same amount, but never so far left that start drops below 0:
            // start 5, end 45 and delta -12 give clampedDelta -5, moving the cue to 0..40 with its
            // length kept.
            int clampedDelta = Math.max(-durationDragStartTick0, deltaTicks);
            cue.startTick = durationDragStartTick0 + clampedDelta;
            cue.endTick = durationDragEndTick0 + clampedDelta;
        }
        if (draggingThis && ImGui.isItemDeactivated()) {
            finishDurationDrag(editorState);
        }
    }

    private static void finishDurationDrag(EditorState editorState) {
        DialogueCue cue = durationDragCue;
        // Marks dirty only when the ticks differ from the drag origin, so a click without movement
        // leaves the editor clean; the drag state is cleared either way.
        if (cue != null && (cue.startTick != durationDragStartTick0 || cue.endTick != durationDragEndTick0)) {
            editorState.markDirty();
        }
        durationDragCue = null;
        durationDragBody = false;
    }

    // Safety net: finishes the drag if the mouse button was released
    // without the drag handle seeing it.
    private static void finalizeDanglingDurationDrag(EditorState editorState) {
        if (durationDragCue != null && !ImGui.isMouseDown(ImGuiMouseButton.Left)) {
            finishDurationDrag(editorState);
        }
    }

    // ---- detailed editor -----------------------------------------------

    private static void renderDetailedEditor(EditorState editorState, DialogueCue cue,
                                             List<DialogueCue> cues) {
        // Multiline dialogue body
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        // Edits go into the cue's own buffer; on change the text is copied back and the editor is
        // marked dirty.
        if (ImGui.inputTextMultiline("##cueText", cue.textEditField,
                ImGui.getContentRegionAvailX(), TEXT_INPUT_HEIGHT)) {
            cue.text = ImGuiHelper.getString(cue.textEditField);
            editorState.markDirty();
        }

        // ImGuiHelper.inputInt takes a one-element array as its in/out value.
        int[] start = new int[]{cue.startTick};
        ImGui.setNextItemWidth(ReplayUI.scaleUi(150));
        if (ImGuiHelper.inputInt(I18n.get("flashreplay.dialogue.start"), start)) {
            // The start is clamped to 0 or above, and moving it past the end drags the end along:
            // a start of 50 over an end of 40 gives 50..50.
            cue.startTick = Math.max(0, start[0]);
            if (cue.endTick < cue.startTick) {
                cue.endTick = cue.startTick;
            }
            editorState.markDirty();
        }
        ImGui.sameLine();
        int[] end = new int[]{cue.endTick};
        ImGui.setNextItemWidth(ReplayUI.scaleUi(150));
        if (ImGuiHelper.inputInt(I18n.get("flashreplay.dialogue.end"), end)) {
            // The end is clamped to 0 or above, and moving it before the start pulls the start
            // back to it: an end of 30 with a start of 50 gives 30..30.
            cue.endTick = Math.max(0, end[0]);
            if (cue.startTick > cue.endTick) {
                cue.startTick = cue.endTick;
            }
            editorState.markDirty();
        }
        ImGui.sameLine();
        ImGui.textDisabled(I18n.get("flashreplay.dialogue.computed_duration",
                Math.max(0, cue.endTick - cue.startTick)));

        // Quick actions: duration snap-to-next / pick speaker
        renderSnapToNextCue(editorState, cue, cues);
        ImGui.sameLine();
        String pickIcon = ImGuiHelper.iconOrEmpty(GLYPH_PERSON_SEARCH);
        String pickLabel = (pickIcon.isEmpty() ? "" : pickIcon + " ")
                + I18n.get("flashreplay.dialogue.pick_speaker_action");
        // Reopening the picker clears its search; see openSpeakerPicker.
        if (ReplayUIButtons.secondarySmallButton(pickLabel)) {
            openSpeakerPicker(cue);
        }
        ImGui.sameLine();
        // Clear-speaker button: disabled when the cue has no speaker.
        boolean hasSpeaker = cue.speaker != null;
        // beginDisabled and endDisabled must pair, hence the matching hasSpeaker checks before and
        // after; the && hasSpeaker test keeps a click from clearing anything while the button is
        // disabled.
        if (!hasSpeaker) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.dialogue.clear_speaker")) && hasSpeaker) {
            cue.setSpeaker(null);
            editorState.markDirty();
        }
        if (!hasSpeaker) {
            ImGui.endDisabled();
            // AllowWhenDisabled lets the tooltip explaining the disabled state appear over the
            // disabled button.
            ImGuiHelper.tooltip(I18n.get("flashreplay.dialogue.clear_speaker_none"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
    }

    // "Snap to next cue start": end tick is snapped to the nearest greater
    // start among the listed cues.
    private static void renderSnapToNextCue(EditorState editorState, DialogueCue cue,
                                            List<DialogueCue> cues) {
        // Looks through the full cue list for the cue with the smallest start strictly after this
        // cue's start; cues starting on the same tick are skipped.
        DialogueCue next = null;
        for (DialogueCue other : cues) {
            if (other == cue) {
                continue;
            }
            if (other.startTick > cue.startTick && (next == null || other.startTick < next.startTick)) {
                next = other;
            }
        }
        boolean hasNext = next != null;
        if (!hasNext) {
            ImGui.beginDisabled();
        }
        String snapIcon = ImGuiHelper.iconOrEmpty(GLYPH_SKIP_NEXT);
        String snapLabel = (snapIcon.isEmpty() ? "" : snapIcon + " ")
                + I18n.get("flashreplay.dialogue.snap_next");
        if (ReplayUIButtons.secondarySmallButton(snapLabel) && hasNext) {
            // Because next.startTick is strictly greater, the max always yields next.startTick: a
            // cue starting at 100, with others at 80, 150 and 220, gets endTick 150.
            cue.endTick = Math.max(cue.startTick + 1, next.startTick);
            editorState.markDirty();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.dialogue.snapped", cue.endTick));
        }
        if (!hasNext) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.dialogue.snap_next_none"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
    }

    // ---- speaker picker ------------------------------------------------

    private static void renderSpeakerPicker(EditorState editorState, DialogueCue cue) {
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        // Candidates are recomputed only when the search text changes, not every frame.
        if (ImGui.inputText(I18n.get("flashreplay.search") + "##speakerSearch", speakerSearch)) {
            refreshSpeakerCandidates();
        }
        for (int i = 0; i < speakerCandidates.size(); i++) {
            PlayerInfo info = speakerCandidates.get(i);
            GameProfile profile = info.getProfile();
            // The ID comes from the list index, so players with the same name stay distinct.
            ImGui.pushID("spk" + i);
            // Picking a player stores that profile's UUID as the speaker and closes the picker.
            if (ImGui.selectable(profile.name())) {
                cue.setSpeaker(profile.id());
                editorState.markDirty();
                speakerPickerTarget = null;
            }
            ImGui.popID();
        }
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.dialogue.cancel_pick"))) {
            speakerPickerTarget = null;
        }
    }

    private static void openSpeakerPicker(DialogueCue cue) {
        // Opening the picker on a cue moves it away from any other cue, clears the search and
        // loads candidates right away.
        speakerPickerTarget = cue;
        speakerSearch.set("");
        refreshSpeakerCandidates();
    }

    private static void refreshSpeakerCandidates() {
        // Passes the search text, true, and speakerCandidates, the list the picker draws from.
        PlayerListSearch.updatePlayerList(ImGuiHelper.getString(speakerSearch), true, speakerCandidates);
    }

    private static void addCueAtCursor(EditorState editorState) {
        // Without a replay server the cue starts at tick 0, and a negative replay tick is clamped
        // to 0.
        int cursor = 0;
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer != null) {
            cursor = Math.max(0, replayServer.getReplayTick());
        }
        // New cues have empty text and no speaker, so they join the no-speaker group.
        DialogueCue cue = new DialogueCue("", cursor, cursor + DEFAULT_CUE_LENGTH, null);
        editorState.addDialogueCue(cue);
    }

    private static String speakerLabel(@Nullable UUID speaker) {
        // Falls back to the localized no-speaker label whenever displayName gives null.
        String name = DialogueSpeaker.displayName(speaker);
        return name == null ? I18n.get("flashreplay.dialogue.no_speaker") : name;
    }

    // ---- editor-context reset -----------------------------------------

    // Detects a scene switch or a changed EditorState reference and clears
    // every per-context UI reference (speakerPickerTarget, durationDragCue,
    // expandedCues) before this frame renders, so no DialogueCue from the
    // previous context survives into this frame's drawing.
    private static void resetPickerOnContextChange(EditorState editorState) {
        int sceneIndex = editorState.getSceneIndex();
        // The EditorState is compared by reference, so a different object with the same scene
        // index still counts as a switch.
        if (editorState != lastEditorState || sceneIndex != lastSceneIndex) {
            speakerPickerTarget = null;
            // The search text and candidate list are emptied too, so the next picker opens fresh.
            speakerSearch.set("");
            speakerCandidates.clear();
            expandedCues.clear();
            durationDragCue = null;
            durationDragBody = false;
            lastEditorState = editorState;
            lastSceneIndex = sceneIndex;
        }
    }
}
