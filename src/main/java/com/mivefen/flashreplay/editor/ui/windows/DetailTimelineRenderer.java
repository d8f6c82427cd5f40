/*
 * Draws the replay editor's timeline panels into an ImGui draw list: section headers, an overview
 * strip that spreads the whole replay evenly across its width, and a detail lane area that places
 * bands and markers through TimelineZoom. sectionHeaderHeight, overviewHeight and overviewGeometry
 * report the same layout that renderOverview draws, so a caller can reserve space and locate the
 * overview's track area. In every panel, middleX splits a label column on the left from the track
 * on the right, and the track ends a 12-unit scaled padding before the right edge. The overview
 * stacks a header above a body, and the body holds a tick ruler, a video row, an audio row, a
 * highlight for the editor's visible range and the playhead. Everything is static and keeps no
 * state, and draw calls are issued in order, so later shapes paint over earlier ones.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndex;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

final class DetailTimelineRenderer {
    /**
     * Translation key for the placeholder text that render shows when it receives no lanes.
     */
    private static final String EMPTY_STATE_KEY = "flashreplay.timeline.detail_timeline_empty";
    /**
     * Translation key for the overview header title, resolved with I18n.get on every call.
     */
    private static final String OVERVIEW_TITLE_KEY = "flashreplay.timeline.overview";
    /**
     * Translation key for the title drawn by renderEditorHeader.
     */
    private static final String EDITOR_TITLE_KEY = "flashreplay.timeline.editor";

    /**
     * Only static helpers live here, so the constructor is private and empty.
     */
    private DetailTimelineRenderer() {
    }

    /**
     * Height of each section header: overviewHeight includes one, and renderEditorHeader draws one
     * of this size.
     */
    static float sectionHeaderHeight() {
        return ReplayUI.scaleUi(26);
    }

    static float overviewHeight(TimelineMasterModel masterModel) {
        // Two rows are reserved whether or not a model is given, matching the fixed video and
        // audio rows that renderOverviewBody draws.
        int rowCount = masterModel == null ? 2 : 2;
        float rowsHeight = rowCount * ReplayUI.scaleUi(34);
        // Header, ruler, rows and a bottom margin are stacked; the arguments passed to scaleUi add
        // up to 26 + 24 + 2 × 34 + 8 = 126.
        return sectionHeaderHeight() + overviewRulerHeight() + rowsHeight + ReplayUI.scaleUi(8);
    }

    /**
     * Track rectangle of the overview; the compact constructor turns inverted extents into zero
     * width or zero height, so consumers never see negative sizes.
     */
    record OverviewGeometry(float timelineLeft, float timelineRight, float top, float bottom) {
        OverviewGeometry {
            if (timelineRight < timelineLeft) {
                timelineRight = timelineLeft;
            }
            if (bottom < top) {
                bottom = top;
            }
        }
    }

    /**
     * Mirrors renderOverviewBody's layout: the left edge is x + middleX, the right edge is inset
     * by the same padding, the top sits just below the header so it includes the ruler strip, and
     * the bottom is the end of the whole overview. A null model is replaced only so that
     * overviewHeight can be called.
     */
    static OverviewGeometry overviewGeometry(float x, float y, float width, int middleX,
        TimelineMasterModel masterModel) {
        float childRight = x + width;
        float horizontalPadding = ReplayUI.scaleUi(12);
        float bodyTop = y + sectionHeaderHeight();
        float bodyBottom = y + overviewHeight(masterModel == null ? TimelineMasterModel.empty(0, 0) : masterModel);
        return new OverviewGeometry(
            x + middleX,
            childRight - horizontalPadding,
            bodyTop,
            bodyBottom
        );
    }

    /**
     * Passes a viewport of 0..1, so the editor-range highlight covers the full track.
     */
    static void renderOverview(ImDrawList drawList, float x, float y, float width, int middleX,
                               int totalTicks, TimelineMasterModel masterModel) {
        renderOverview(drawList, x, y, width, middleX, totalTicks, masterModel, 0.0d, 1.0d);
    }

    static void renderOverview(ImDrawList drawList, float x, float y, float width, int middleX,
                               int totalTicks, TimelineMasterModel masterModel,
                               double editorZoomMin, double editorZoomMax) {
        float headerHeight = sectionHeaderHeight();
        // A null model becomes an empty model sized to totalTicks, so the body can still read
        // rows, the audio overview and the current tick from it.
        TimelineMasterModel safeMasterModel = masterModel == null ? TimelineMasterModel.empty(totalTicks, 0) : masterModel;
        float fullHeight = overviewHeight(safeMasterModel);
        renderSectionHeader(drawList, x, y, width, headerHeight, I18n.get(OVERVIEW_TITLE_KEY));
        // The body receives the full overview height minus the header, so the header and the body
        // together fill exactly overviewHeight.
        renderOverviewBody(drawList, x, y + headerHeight, width, fullHeight - headerHeight, middleX, totalTicks,
            safeMasterModel, editorZoomMin, editorZoomMax);
    }

    static void renderEditorHeader(ImDrawList drawList, float x, float y, float width) {
        renderSectionHeader(drawList, x, y, width, sectionHeaderHeight(), I18n.get(EDITOR_TITLE_KEY));
    }

    /**
     * Draws one row per lane, with bands and markers placed through TimelineZoom's tick-to-x
     * mapping rather than the overview's proportional one. Nothing is drawn when the area is under
     * one unit wide or tall.
     */
    static void render(ImDrawList drawList, float x, float y, float width, float height, int middleX,
                       int totalTicks, List<DetailTimelineLaneModel.Lane> lanes) {
        if (width < 1.0f || height < 1.0f) {
            return;
        }

        float childRight = x + width;
        float childBottom = y + height;
        float horizontalPadding = ReplayUI.scaleUi(12);
        float verticalPadding = ReplayUI.scaleUi(4);
        float labelLeft = x + horizontalPadding;
        float timelineLeft = x + middleX;
        float timelineRight = childRight - horizontalPadding;

        // Draws the panel background, top and bottom dividers, and a vertical divider at middleX
        // between the label column and the track.
        drawList.addRectFilled(x, y, childRight, childBottom, ReplayUIPalette.PANEL_BG);
        drawList.addLine(x, y, childRight, y, ReplayUIPalette.DIVIDER);
        drawList.addLine(x, childBottom - 1.0f, childRight, childBottom - 1.0f, ReplayUIPalette.DIVIDER);
        drawList.addLine(timelineLeft, y, timelineLeft, childBottom, ReplayUIPalette.DIVIDER);

        // With no lanes, a single vertically centred placeholder line replaces the rows.
        if (lanes.isEmpty()) {
            drawList.addText(
                labelLeft,
                y + (height - ImGui.getTextLineHeight()) * 0.5f,
                ReplayUIPalette.TEXT_DISABLED,
                I18n.get(EMPTY_STATE_KEY)
            );
            return;
        }

        float rowsTop = y + verticalPadding;
        float rowsBottom = childBottom - verticalPadding;
        // Rows split the padded height evenly, with a floor of 1: for example, 100 units across 3
        // lanes gives rows of about 33.3.
        float rowHeight = Math.max(1.0f, (rowsBottom - rowsTop) / lanes.size());

        for (int laneIndex = 0; laneIndex < lanes.size(); laneIndex++) {
            DetailTimelineLaneModel.Lane lane = lanes.get(laneIndex);
            float rowTop = rowsTop + laneIndex * rowHeight;
            // The last row ends exactly at rowsBottom, so float rounding in the even split never
            // leaves a gap at the bottom.
            float rowBottom = laneIndex == lanes.size() - 1 ? rowsBottom : rowTop + rowHeight;
            float rowCenterY = rowTop + (rowBottom - rowTop) * 0.5f;
            // The band inset is a quarter of the row height, kept between scaleUi(1) and
            // scaleUi(4), so bands stay visible in thin rows and do not shrink to slivers in tall
            // ones.
            float rowInset = Math.min(ReplayUI.scaleUi(4), Math.max(ReplayUI.scaleUi(1), (rowBottom - rowTop) * 0.25f));
            float bandTop = rowTop + rowInset;
            float bandBottom = rowBottom - rowInset;
            int bandFill = ReplayUIPalette.TIMELINE_EXPORT_FILL_PROMINENT;
            int bandEdge = ReplayUIPalette.TIMELINE_EXPORT_EDGE;

            // Every row except the first gets a divider on its top edge; the panel's own top line
            // already covers the first row.
            if (laneIndex > 0) {
                drawList.addLine(x, rowTop, childRight, rowTop, ReplayUIPalette.DIVIDER);
            }
            drawList.addText(
                labelLeft,
                rowCenterY - ImGui.getTextLineHeight() * 0.5f,
                ReplayUIPalette.TEXT_MUTED,
                localizeLaneLabel(lane.label())
            );

            for (DetailTimelineLaneModel.Band band : lane.bands()) {
                // Both band ends are clamped into the track, so a band that is partly off screen
                // is cut at the track edges.
                float bandLeft = clampToTimeline(tickToX(x, band.startTick()), timelineLeft, timelineRight);
                float bandRight = clampToTimeline(tickToX(x, band.endTick()), timelineLeft, timelineRight);
                // A band that is empty or reversed after clamping is widened to one unit, but
                // never past timelineRight.
                if (bandRight <= bandLeft) {
                    bandRight = Math.min(timelineRight, bandLeft + 1.0f);
                }
                drawList.addRectFilled(bandLeft, bandTop, bandRight, bandBottom, bandFill, ReplayUI.scaleUi(3));
                drawList.addRect(bandLeft, bandTop, bandRight, bandBottom, bandEdge, ReplayUI.scaleUi(3));
            }

            for (DetailTimelineLaneModel.Marker marker : lane.markers()) {
                float markerX = tickToX(x, marker.tick());
                // Markers outside the track are skipped rather than clamped, so they never pile up
                // at the edges.
                if (markerX < timelineLeft || markerX > timelineRight) {
                    continue;
                }
                // The marker radius scales with the row height but stays between scaleUi(2) and
                // scaleUi(3).
                float markerRadius = Math.min(ReplayUI.scaleUi(3), Math.max(ReplayUI.scaleUi(2), rowHeight * 0.2f));
                drawList.addCircleFilled(markerX, rowCenterY, markerRadius, ReplayUIPalette.ACCENT);
            }
        }

    }

    /**
     * Height of the tick ruler at the top of the overview body; both overviewHeight and
     * renderOverviewBody use it.
     */
    private static float overviewRulerHeight() {
        return ReplayUI.scaleUi(24);
    }

    /**
     * Draws the overview body in painting order: frame, ruler, then for each row the track
     * background, the centre line, the audio visuals, bands and markers, then the editor viewport
     * highlight and finally the playhead on top. Ticks are mapped proportionally over totalTicks,
     * so the whole replay always fits the track.
     */
    private static void renderOverviewBody(ImDrawList drawList, float x, float y, float width, float height,
                                           int middleX, int totalTicks, TimelineMasterModel masterModel,
                                           double editorZoomMin, double editorZoomMax) {
        if (width < 1.0f || height < 1.0f) {
            return;
        }

        float childRight = x + width;
        float childBottom = y + height;
        float horizontalPadding = ReplayUI.scaleUi(12);
        float labelLeft = x + horizontalPadding;
        float timelineLeft = x + middleX;
        float timelineRight = childRight - horizontalPadding;
        float rulerHeight = overviewRulerHeight();
        float rowsTop = y + rulerHeight;
        float rowsBottom = childBottom - ReplayUI.scaleUi(4);

        drawList.addRectFilled(x, y, childRight, childBottom, ReplayUIPalette.PANEL_BG);
        drawList.addLine(x, y, childRight, y, ReplayUIPalette.DIVIDER);
        drawList.addLine(x, childBottom - 1.0f, childRight, childBottom - 1.0f, ReplayUIPalette.DIVIDER);
        drawList.addLine(timelineLeft, y, timelineLeft, childBottom, ReplayUIPalette.DIVIDER);
        // This divider separates the ruler strip from the rows below it.
        drawList.addLine(x, rowsTop, childRight, rowsTop, ReplayUIPalette.DIVIDER);

        renderOverviewRuler(drawList, timelineLeft, timelineRight, y, rulerHeight, totalTicks);

        // Rows always come in the order video then audio; each row's kind decides whether audio
        // visuals are drawn.
        List<TimelineMasterModel.Row> rows = List.of(masterModel.video(), masterModel.audio());
        float rowHeight = Math.max(1.0f, (rowsBottom - rowsTop) / rows.size());

        for (int laneIndex = 0; laneIndex < rows.size(); laneIndex++) {
            TimelineMasterModel.Row row = rows.get(laneIndex);
            float rowTop = rowsTop + laneIndex * rowHeight;
            float rowBottom = laneIndex == rows.size() - 1 ? rowsBottom : rowTop + rowHeight;
            float rowCenterY = rowTop + (rowBottom - rowTop) * 0.5f;
            // Like render's inset, but at 22% of the row height, kept between scaleUi(2) and
            // scaleUi(6).
            float rowInset = Math.min(ReplayUI.scaleUi(6), Math.max(ReplayUI.scaleUi(2), (rowBottom - rowTop) * 0.22f));
            float bandTop = rowTop + rowInset;
            float bandBottom = rowBottom - rowInset;

            if (laneIndex > 0) {
                drawList.addLine(x, rowTop, childRight, rowTop, ReplayUIPalette.DIVIDER);
            }
            drawList.addText(
                labelLeft,
                rowCenterY - ImGui.getTextLineHeight() * 0.5f,
                ReplayUIPalette.TEXT_MUTED,
                localizeLaneLabel(row.labelKey())
            );
            // A translucent track background, its outline and a faint centre line are drawn before
            // any content, so bands and waveforms sit on top of them.
            drawList.addRectFilled(
                timelineLeft,
                bandTop,
                timelineRight,
                bandBottom,
                ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_DEEP, 168),
                ReplayUI.scaleUi(2)
            );
            drawList.addRect(
                timelineLeft,
                bandTop,
                timelineRight,
                bandBottom,
                ReplayUIPalette.withAlpha(ReplayUIPalette.BORDER, 184),
                ReplayUI.scaleUi(2)
            );
            drawList.addLine(
                timelineLeft,
                rowCenterY,
                timelineRight,
                rowCenterY,
                ReplayUIPalette.withAlpha(ReplayUIPalette.TEXT_DISABLED, 64)
            );
            if (row.kind() == TimelineMasterModel.RowKind.AUDIO) {
                drawAudioOverview(drawList, timelineLeft, timelineRight, bandTop, bandBottom, rowCenterY,
                    totalTicks, masterModel.audioOverview());
            }

            for (TimelineMasterModel.Band band : row.bands()) {
                // Band ends are mapped proportionally and then clamped; a band with zero width is
                // widened to one unit as in render.
                float bandLeft = clampToTimeline(overviewTickToX(timelineLeft, timelineRight, totalTicks, band.startTick()), timelineLeft, timelineRight);
                float bandRight = clampToTimeline(overviewTickToX(timelineLeft, timelineRight, totalTicks, band.endTick()), timelineLeft, timelineRight);
                if (bandRight <= bandLeft) {
                    bandRight = Math.min(timelineRight, bandLeft + 1.0f);
                }
                drawList.addRectFilled(bandLeft, bandTop, bandRight, bandBottom, ReplayUIPalette.TIMELINE_SELECTION_FILL, ReplayUI.scaleUi(2));
                drawList.addRect(bandLeft, bandTop, bandRight, bandBottom, ReplayUIPalette.TIMELINE_SELECTION_EDGE, ReplayUI.scaleUi(2));
            }

            for (TimelineMasterModel.Marker marker : row.markers()) {
                float markerX = overviewTickToX(timelineLeft, timelineRight, totalTicks, marker.tick());
                if (markerX < timelineLeft || markerX > timelineRight) {
                    continue;
                }
                // Uses rowHeight, the even share, rather than this row's actual height, so the
                // last row's markers match the others.
                float markerRadius = Math.min(ReplayUI.scaleUi(3), Math.max(ReplayUI.scaleUi(2), rowHeight * 0.17f));
                drawList.addCircleFilled(markerX, rowCenterY, markerRadius, ReplayUIPalette.ACCENT);
            }
        }

        // Drawn after the rows, so the translucent highlight tints the row content beneath the
        // editor's visible range.
        renderEditorViewportWindow(
            drawList,
            timelineLeft,
            timelineRight,
            rowsTop,
            rowsBottom,
            editorZoomMin,
            editorZoomMax
        );

        // overviewTickToX clamps the current tick to 0..totalTicks, so the playhead never leaves
        // the track.
        float playheadX = overviewTickToX(timelineLeft, timelineRight, totalTicks, masterModel.currentTick());
        float handle = ReplayUI.scaleUi(6);
        int playheadColor = ReplayUIPalette.withAlpha(ReplayUIPalette.ACCENT, 240);
        // The playhead line runs from the top of the ruler to just above the bottom divider.
        drawList.addLine(playheadX, y, playheadX, childBottom - ReplayUI.scaleUi(1), playheadColor, ReplayUI.scaleUi(2));
        // The apex sits at y + 3 and the base lies one handle size lower, giving an
        // upward-pointing handle in the ruler strip.
        drawList.addTriangleFilled(
            playheadX, y + ReplayUI.scaleUi(3),
            playheadX - handle, y + handle + ReplayUI.scaleUi(3),
            playheadX + handle, y + handle + ReplayUI.scaleUi(3),
            playheadColor
        );

    }

    // zoomMin and zoomMax are fractions of the whole timeline, clamped to 0..1.
    private static void renderEditorViewportWindow(ImDrawList drawList, float timelineLeft, float timelineRight,
                                                   float top, float bottom, double zoomMin, double zoomMax) {
        // A track with zero or negative width or height has no room for a highlight.
        if (timelineRight <= timelineLeft || bottom <= top) {
            return;
        }
        // The bounds are ordered before clamping: zoomMin 0.8 and zoomMax 0.2 become 0.2..0.8,
        // which on a track from 100 to 500 gives a highlight from 180 to 420.
        double min = Math.max(0.0d, Math.min(1.0d, Math.min(zoomMin, zoomMax)));
        double max = Math.max(0.0d, Math.min(1.0d, Math.max(zoomMin, zoomMax)));
        // A range that collapses to a point or lies wholly outside 0..1 on one side draws nothing.
        if (max <= min) {
            return;
        }
        float left = timelineLeft + (timelineRight - timelineLeft) * (float) min;
        float right = timelineLeft + (timelineRight - timelineLeft) * (float) max;
        int fill = ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 28);
        int edge = ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 168);
        drawList.addRectFilled(left, top, right, bottom, fill, ReplayUI.scaleUi(2));
        drawList.addRect(left, top, right, bottom, edge, ReplayUI.scaleUi(2));
    }

    /**
     * Draws the audio row's content: either a centred status label or, when analysis is ready and
     * has data, PCM waveform layers followed by a sound-activity strip. A null overview is treated
     * as the no-recorded-audio state.
     */
    private static void drawAudioOverview(ImDrawList drawList, float timelineLeft, float timelineRight,
                                          float bandTop, float bandBottom, float rowCenterY, int totalTicks,
                                          ReplayAudioOverview overview) {
        ReplayAudioOverview safe = overview == null
            ? ReplayAudioOverview.noAudio("flashreplay.timeline.audio.no_recorded_audio")
            : overview;
        // A READY overview with neither PCM layers nor activity data also falls through to the
        // label, so the row is never left blank.
        if (safe.state() != ReplayAudioOverview.State.READY
            || (safe.pcmLayers().isEmpty() && safe.soundActivity().isEmpty())) {
            // Failure shows in the error colour, analysing or unsupported audio in the warning
            // colour, and every other state in the disabled colour.
            int color = switch (safe.state()) {
                case FAILED -> ReplayUIPalette.STATUS_ERROR;
                case ANALYZING, UNSUPPORTED -> ReplayUIPalette.STATUS_WARNING;
                default -> ReplayUIPalette.TEXT_DISABLED;
            };
            String label = localizeLaneLabel(safe.labelKey());
            // The label is centred in the track, but its left edge stays at least scaleUi(8)
            // inside the track when the text is wider than the track.
            float textX = timelineLeft + Math.max(ReplayUI.scaleUi(8),
                (timelineRight - timelineLeft - ImGui.calcTextSize(label).x) * 0.5f);
            drawList.addText(textX, rowCenterY - ImGui.getTextLineHeight() * 0.5f, color, label);
            return;
        }

        // Layers are painted in list order, so later layers overlap earlier ones, and the activity
        // strip is drawn last, over all of them.
        for (ReplayAudioIndex.PcmLayer layer : safe.pcmLayers()) {
            drawPcmLayer(drawList, timelineLeft, timelineRight, bandTop, bandBottom, rowCenterY, totalTicks, layer);
        }
        drawSoundActivity(drawList, timelineLeft, timelineRight, bandTop, bandBottom, safe.soundActivity());
    }

    /**
     * Draws one PCM layer as a tinted span from its start tick to its end, with a waveform bar for
     * each bin spread evenly across that span.
     */
    private static void drawPcmLayer(ImDrawList drawList, float timelineLeft, float timelineRight,
                                     float bandTop, float bandBottom, float rowCenterY, int totalTicks,
                                     ReplayAudioIndex.PcmLayer layer) {
        int startTick = layer.startTick();
        // The end is capped at totalTicks, with a floor of 0: start 100, duration 50 and
        // totalTicks 120 give an end of 120.
        int endTick = Math.min(Math.max(0, totalTicks), startTick + layer.durationTicks());
        float audioLeft = clampToTimeline(overviewTickToX(timelineLeft, timelineRight, totalTicks, startTick), timelineLeft, timelineRight);
        float audioRight = clampToTimeline(overviewTickToX(timelineLeft, timelineRight, totalTicks, endTick), timelineLeft, timelineRight);
        // A layer that collapses after clamping is widened to one unit, like bands.
        if (audioRight <= audioLeft) {
            audioRight = Math.min(timelineRight, audioLeft + 1.0f);
        }

        // The layer's source sets its colour, used at three alpha levels for fill, outline and
        // bars.
        int layerColor = pcmLayerColor(layer.source());
        drawList.addRectFilled(audioLeft, bandTop, audioRight, bandBottom,
            ReplayUIPalette.withAlpha(layerColor, 36), ReplayUI.scaleUi(2));
        drawList.addRect(audioLeft, bandTop, audioRight, bandBottom,
            ReplayUIPalette.withAlpha(layerColor, 136), ReplayUI.scaleUi(2));

        byte[] bins = layer.waveformBins();
        // Bars use the band height, with a floor of 1, and are centred on rowCenterY; since the
        // inset is symmetric, a full-level bar fills exactly the band.
        float height = Math.max(1.0f, bandBottom - bandTop);
        for (int i = 0; i < bins.length; i++) {
            // Bins are signed bytes; shift them into the 0..255 range.
            int level = bins[i] - Byte.MIN_VALUE;
            // Level 0 gives no bar and level 255 a bar of full band height: for example, 128 fills
            // about half the band.
            float amount = level / 255.0f;
            // Bin i covers the fraction i/n to (i+1)/n of the span: with 4 bins over a span of
            // 200, bin 1 runs from 50 to 100 units past audioLeft.
            float columnX = audioLeft + (audioRight - audioLeft) * ((float) i / bins.length);
            float nextX = audioLeft + (audioRight - audioLeft) * ((float) (i + 1) / bins.length);
            float halfHeight = height * 0.5f * amount;
            // Each bar is at least one unit wide, so dense waveforms on narrow spans still show.
            drawList.addRectFilled(columnX, rowCenterY - halfHeight, Math.max(columnX + 1.0f, nextX), rowCenterY + halfHeight,
                ReplayUIPalette.withAlpha(layerColor, 168));
        }
    }

    /**
     * Draws sound-event counts as a bar strip rising from the band bottom, with the bins spread
     * over the whole track and heights scaled to the largest count.
     */
    private static void drawSoundActivity(ImDrawList drawList, float timelineLeft, float timelineRight,
                                          float bandTop, float bandBottom,
                                          ReplayAudioIndex.SoundActivity activity) {
        int[] bins = activity.bins();
        if (bins.length == 0) {
            return;
        }
        // The largest count sets the scale; if every bin is zero, nothing is drawn and a division
        // by zero is avoided.
        int max = 0;
        for (int count : bins) {
            max = Math.max(max, count);
        }
        if (max <= 0) {
            return;
        }
        // The strip uses 24% of the band height, but at least scaleUi(2).
        float stripHeight = Math.max(ReplayUI.scaleUi(2), (bandBottom - bandTop) * 0.24f);
        for (int index = 0; index < bins.length; index++) {
            // Empty bins are skipped, so quiet stretches leave the band visible.
            if (bins[index] <= 0) {
                continue;
            }
            float left = timelineLeft + (timelineRight - timelineLeft) * index / bins.length;
            float right = timelineLeft + (timelineRight - timelineLeft) * (index + 1) / bins.length;
            // Heights are proportional to the largest count: with counts [0, 3, 6], bin 1 reaches
            // half the strip and bin 2 the whole strip.
            float height = stripHeight * bins[index] / max;
            drawList.addRectFilled(left, bandBottom - height, Math.max(left + 1.0f, right), bandBottom,
                ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 224));
        }
    }

    /**
     * The switch expression has no default, so the compiler requires every PcmSource constant to
     * have a case here.
     */
    private static int pcmLayerColor(ReplayAudioIndex.PcmSource source) {
        return switch (source) {
            case IMPORTED -> ReplayUIPalette.ACCENT;
            case SIMPLE_VOICE_CHAT -> ReplayUIPalette.STATUS_INFO;
            case PLASMO_VOICE -> ReplayUIPalette.STATUS_READY;
        };
    }

    /**
     * Draws a tick ruler over 0..totalTicks: minor tick lines, taller major lines with timestamp
     * labels, and a closing major line at the end when the total is not a multiple of the major
     * step.
     */
    private static void renderOverviewRuler(ImDrawList drawList, float timelineLeft, float timelineRight,
                                            float y, float height, int totalTicks) {
        if (timelineRight <= timelineLeft) {
            return;
        }
        // A total of zero or less is treated as one tick, so the spacing and the mapping below
        // never divide by zero.
        int clampedTotalTicks = Math.max(1, totalTicks);
        int majorTicks = chooseOverviewMajorTicks(clampedTotalTicks, timelineRight - timelineLeft);
        // Every major step is a multiple of 5, so the minor step divides it evenly and the loop
        // lands on every major tick: a major step of 600 gives minor steps of 120.
        int minorTicks = Math.max(1, majorTicks / 5);
        float labelY = y + ReplayUI.scaleUi(4);
        float majorBottom = y + height - ReplayUI.scaleUi(2);
        float minorBottom = y + height - ReplayUI.scaleUi(4);
        float minorTop = y + height - ReplayUI.scaleUi(9);
        float majorTop = y + height - ReplayUI.scaleUi(16);

        for (int tick = 0; tick <= clampedTotalTicks; tick += minorTicks) {
            // A tick is major when it is a multiple of the major step; only major ticks get a
            // timestamp label.
            boolean major = tick % majorTicks == 0;
            float tickX = overviewTickToX(timelineLeft, timelineRight, clampedTotalTicks, tick);
            drawList.addLine(
                tickX,
                major ? majorTop : minorTop,
                tickX,
                major ? majorBottom : minorBottom,
                major ? ReplayUIPalette.TIMELINE_GRID_MAJOR : ReplayUIPalette.TIMELINE_GRID_MINOR
            );
            if (major) {
                drawList.addText(
                    tickX + ReplayUI.scaleUi(2),
                    labelY,
                    ReplayUIPalette.TEXT_PRIMARY,
                    TimelineZoom.ticksToTimestamp(tick)
                );
            }
        }
        // The loop stops at the last step that fits, so a total such as 1300 with a major step of
        // 600 would have no line at its end; this adds one at 1300.
        if (clampedTotalTicks % majorTicks != 0) {
            float endX = overviewTickToX(timelineLeft, timelineRight, clampedTotalTicks, clampedTotalTicks);
            drawList.addLine(endX, majorTop, endX, majorBottom, ReplayUIPalette.TIMELINE_GRID_MAJOR);
        }
    }

    /**
     * Picks the smallest candidate step that keeps labels at least scaleUi(82) apart: a track ten
     * label widths wide over 6000 ticks needs steps of at least 600, so 600 is returned. Above the
     * largest candidate, 24000 is returned even though labels then fall closer together.
     */
    private static int chooseOverviewMajorTicks(int totalTicks, float timelineWidth) {
        float approximateMajorCount = Math.max(1.0f, timelineWidth / ReplayUI.scaleUi(82));
        float minimumTickStep = totalTicks / approximateMajorCount;
        int[] candidates = {20, 40, 100, 200, 300, 600, 1200, 2400, 6000, 12000, 24000};
        for (int candidate : candidates) {
            if (candidate >= minimumTickStep) {
                return candidate;
            }
        }
        return candidates[candidates.length - 1];
    }

    /**
     * Resolves strings that are translation keys and passes others through unchanged, so lanes can
     * carry either a key or ready-made text.
     */
    private static String localizeLaneLabel(String label) {
        return I18n.exists(label) ? I18n.get(label) : label;
    }

    /**
     * Fills the header background, draws a divider along its bottom edge and places the title,
     * vertically centred, scaleUi(10) from the left.
     */
    private static void renderSectionHeader(ImDrawList drawList, float x, float y, float width,
                                            float height, String title) {
        float right = x + width;
        float bottom = y + height;
        drawList.addRectFilled(x, y, right, bottom, ReplayUIPalette.PANEL_BG);
        drawList.addLine(x, bottom - 1.0f, right, bottom - 1.0f, ReplayUIPalette.DIVIDER);
        drawList.addText(
            x + ReplayUI.scaleUi(10),
            y + (height - ImGui.getTextLineHeight()) * 0.5f,
            ReplayUIPalette.TEXT_PRIMARY,
            title
        );
    }

    /**
     * Uses TimelineZoom's mapping, offset from the panel's left edge, so detail lanes line up with
     * the editor's zoomed timeline.
     */
    private static float tickToX(float originX, int tick) {
        return originX + TimelineZoom.replayTickToTimelineX(tick);
    }

    /**
     * Maps a tick linearly onto the track after clamping it to 0..totalTicks: with a track from
     * 100 to 500 and 1200 total ticks, tick 300 maps to 200, and tick -5 maps to 100.
     */
    private static float overviewTickToX(float timelineLeft, float timelineRight, int totalTicks, int tick) {
        int clampedTotalTicks = Math.max(1, totalTicks);
        int clampedTick = Math.max(0, Math.min(clampedTotalTicks, tick));
        float amount = clampedTick / (float) clampedTotalTicks;
        return timelineLeft + (timelineRight - timelineLeft) * amount;
    }

    /**
     * Holds a value within [timelineLeft, timelineRight]; callers pass the left bound first, and
     * the overview geometry record keeps that order.
     */
    private static float clampToTimeline(float value, float timelineLeft, float timelineRight) {
        return Math.max(timelineLeft, Math.min(timelineRight, value));
    }
}
