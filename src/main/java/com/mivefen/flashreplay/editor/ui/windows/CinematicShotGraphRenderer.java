/*
 * Draws a shot graph model into an ImGui node-editor canvas and reports a shot the user picks in
 * it. render creates the shared editor context lazily and prints a continuity summary and legend.
 * It then places each node at its model position, draws the links colored by relation, and reads
 * hover and selection before ending the canvas. Static state is shared across calls: one editor
 * context, the id of the active node last pushed into the editor selection, and a flag set once a
 * graph has been drawn. Style pushes and pops are paired inside try/finally so the editor's style
 * stacks stay balanced, and disposeNodeEditorContext destroys the context and clears the synced
 * id.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.project.CinematicShotGraphModel;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.extension.nodeditor.NodeEditor;
import imgui.lordbanana.extension.nodeditor.NodeEditorContext;
import imgui.lordbanana.extension.nodeditor.flag.NodeEditorPinKind;
import imgui.lordbanana.extension.nodeditor.flag.NodeEditorStyleColor;
import imgui.lordbanana.extension.nodeditor.flag.NodeEditorStyleVar;

import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class CinematicShotGraphRenderer {
    private static final float DEFAULT_HEIGHT = 168.0f;
    private static final float MIN_CANVAS_WIDTH = 1.0f;
    private static final int GRAPH_BG = ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_BG, 245);
    private static final int GRAPH_GRID = ReplayUIPalette.withAlpha(ReplayUIPalette.BORDER, 72);

    /**
     * Single editor context shared by every render call; created on the first non-empty render and
     * kept until disposeNodeEditorContext.
     */
    private static NodeEditorContext nodeEditorContext;
    /**
     * Set after nodes and links have been submitted; read and cleared only through the two public
     * smoke methods.
     */
    private static boolean runtimeSmokeRenderedShotGraph;
    /**
     * Id of the active node last pushed into the editor selection, with 0 meaning none; comparing
     * against it lets the model's active node be selected only when it changes, instead of
     * overriding the user's clicks every frame.
     */
    private static long lastSyncedActiveNodeId;

    private CinematicShotGraphRenderer() {
    }

    @Nullable
    static ShotSelection render(CinematicShotGraphModel.Graph graph) {
        return render(graph, DEFAULT_HEIGHT);
    }

    /**
     * Returns null when nothing is drawn or nothing new was picked; otherwise returns the scene
     * and shot of a node the user newly selected.
     */
    @Nullable
    static ShotSelection render(CinematicShotGraphModel.Graph graph, float height) {
        // An empty or null graph shows placeholder text and returns before any editor context is
        // created.
        if (graph == null || graph.nodes().isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.cinematic_shot_graph_empty"));
            return null;
        }

        ensureNodeEditorContext();
        renderContinuityLegend(graph);

        NodeEditor.setCurrentEditor(nodeEditorContext);
        pushCanvasStyle();
        try {
            // Clamped so the canvas never gets a width below 1 when the available region is zero
            // or negative.
            float width = Math.max(MIN_CANVAS_WIDTH, ImGui.getContentRegionAvailX());
            NodeEditor.begin("##CinematicShotGraph", width, height);

            long activeNodeId = 0L;
            for (CinematicShotGraphModel.Node node : graph.nodes()) {
                // Position is reset from the model on every frame, so the model, not the editor,
                // owns the layout.
                NodeEditor.setNodePosition(node.id(), node.x(), node.y());
                renderNode(node);
                // If several nodes report active, the last one in iteration order wins.
                if (node.active()) {
                    activeNodeId = node.id();
                }
            }
            // Example: the model keeps node 7 active, so selectNode runs once and later frames
            // skip it; if the user picks 9 and the caller never applies it, the next frame sees 7
            // != 9 and selects 7 again.
            if (activeNodeId != lastSyncedActiveNodeId) {
                // With no active node, the editor selection is left alone but the synced id still
                // drops to 0.
                if (activeNodeId != 0L) {
                    NodeEditor.selectNode(activeNodeId, false);
                }
                lastSyncedActiveNodeId = activeNodeId;
            }

            for (CinematicShotGraphModel.Link link : graph.links()) {
                renderLink(link);
            }

            runtimeSmokeRenderedShotGraph = true;
            // Hover and selection are read inside the begin/end pair; the link tooltip is drawn
            // after end() so it sits outside the canvas.
            long hoveredLinkId = NodeEditor.getHoveredLink();
            // A pick is read only on frames where the selection changed, taking the first selected
            // node.
            long pickedNodeId = NodeEditor.hasSelectionChanged() ? singleSelectedNode() : 0L;
            NodeEditor.end();
            renderHoveredLinkTooltip(graph, hoveredLinkId);

            // Re-picking the node that is already active yields null, so the caller only hears
            // about real changes.
            if (pickedNodeId == 0L || pickedNodeId == activeNodeId) {
                return null;
            }
            // Recorded as synced so that, once the caller makes this node active, the next frame
            // finds nothing to re-select.
            lastSyncedActiveNodeId = pickedNodeId;
            // Still null if the picked node lacks a scene or shot id.
            return selectionFor(graph, pickedNodeId);
        } finally {
            popCanvasStyle();
        }
    }

    /**
     * Returns the first selected node id, or 0; the object count also counts links, so a
     * links-only selection passes the first check and then gets 0 back from getSelectedNodes.
     */
    private static long singleSelectedNode() {
        if (NodeEditor.getSelectedObjectCount() < 1) {
            return 0L;
        }
        // One-slot buffer: when several nodes are selected, only the first reported one is used.
        long[] selected = new long[1];
        int count = NodeEditor.getSelectedNodes(selected, selected.length);
        return count >= 1 ? selected[0] : 0L;
    }

    public static boolean hasRuntimeSmokeRenderedShotGraph() {
        return runtimeSmokeRenderedShotGraph;
    }

    public static void resetRuntimeSmokeRenderedShotGraph() {
        runtimeSmokeRenderedShotGraph = false;
    }

    private static void ensureNodeEditorContext() {
        if (nodeEditorContext == null) {
            nodeEditorContext = NodeEditor.createEditor();
        }
    }

    public static void disposeNodeEditorContext() {
        if (nodeEditorContext != null) {
            NodeEditor.destroyEditor(nodeEditorContext);
            nodeEditorContext = null;
            // Cleared so that a newly created context gets the active node selected again.
            lastSyncedActiveNodeId = 0L;
        }
    }

    /**
     * Prints the summary line, then one colored label for each relation that actually occurs among
     * the links.
     */
    private static void renderContinuityLegend(CinematicShotGraphModel.Graph graph) {
        ImGui.textDisabled(graphContinuitySummary(graph));
        for (CinematicShotGraphModel.LinkRelation relation : CinematicShotGraphModel.LinkRelation.values()) {
            int maxDelta = maxDeltaForRelation(graph, relation);
            // GAP and OVERLAP are hidden when their largest delta is 0 or less, which covers both
            // absence and zero-length deltas; CONTIGUOUS has no delta, so it skips this test and
            // uses the presence check below.
            if (maxDelta <= 0 && relation != CinematicShotGraphModel.LinkRelation.CONTIGUOUS) {
                continue;
            }
            if (relation == CinematicShotGraphModel.LinkRelation.CONTIGUOUS
                    && graph.links().stream().noneMatch(link -> link.relation() == relation)) {
                continue;
            }
            String label = relationLegendLabel(relation, maxDelta);
            ReplayUIButtons.sameLineIfTextFits(label);
            ImGui.textColored(linkColor(relation), label);
        }
    }

    /**
     * The two node colors are pushed before beginNode and popped together in finally, so the pop
     * count of 2 must match the number of pushes here.
     */
    private static void renderNode(CinematicShotGraphModel.Node node) {
        pushNodeEditorColor(NodeEditorStyleColor.NodeBg, nodeBackground(node.quality()));
        pushNodeEditorColor(NodeEditorStyleColor.NodeBorder, nodeBorder(node.quality()));
        try {
            NodeEditor.beginNode(node.id());
            ImGui.textColored(nodeTitleColor(node.quality()), node.shotName());
            ImGui.textColored(ReplayUIPalette.TEXT_MUTED, node.sceneName());
            // Shows a line such as "100-160  60t"; the duration comes from the model rather than
            // being computed from the two ticks.
            ImGui.textDisabled(node.startTick() + "-" + node.endTick() + "  " + node.durationTicks() + "t");

            // Input pin, quality label and output pin share one row through the sameLine calls.
            NodeEditor.beginPin(node.inputPinId(), NodeEditorPinKind.Input);
            ImGui.textUnformatted("in");
            NodeEditor.endPin();

            ImGui.sameLine();
            ImGui.textColored(qualityColor(node.quality()), qualityLabel(node.quality()));

            ImGui.sameLine();
            NodeEditor.beginPin(node.outputPinId(), NodeEditorPinKind.Output);
            ImGui.textUnformatted("out");
            NodeEditor.endPin();
            NodeEditor.endNode();
        } finally {
            NodeEditor.popStyleColor(2);
        }

        // Hover is tested in canvas space; the tooltip itself is drawn with the canvas suspended.
        if (ImGui.isItemHovered()) {
            NodeEditor.suspend();
            try {
                ImGuiHelper.drawTooltip(node.sceneName()
                        + "\n" + node.shotName()
                        + "\n" + I18n.get("flashreplay.cinematic_board_range") + ": " + node.startTick() + "-" + node.endTick());
            } finally {
                NodeEditor.resume();
            }
        }
    }

    /**
     * Every link is drawn at 0.86 alpha; contiguous links get a thickness of 1.5 and gaps and
     * overlaps 2.0.
     */
    private static void renderLink(CinematicShotGraphModel.Link link) {
        int color = linkColor(link.relation());
        NodeEditor.link(
                link.id(),
                link.fromPinId(),
                link.toPinId(),
                red(color),
                green(color),
                blue(color),
                0.86f,
                link.relation() == CinematicShotGraphModel.LinkRelation.CONTIGUOUS ? 1.5f : 2.0f);
    }

    /**
     * Runs after NodeEditor.end(); a zero id or an id not found among the graph's links draws
     * nothing.
     */
    private static void renderHoveredLinkTooltip(CinematicShotGraphModel.Graph graph, long hoveredLinkId) {
        if (hoveredLinkId == 0L) {
            return;
        }
        CinematicShotGraphModel.Link link = linkById(graph, hoveredLinkId);
        if (link == null) {
            return;
        }
        ImGui.beginTooltip();
        ImGui.textUnformatted(linkDiagnosticLabel(link));
        ImGui.endTooltip();
    }

    /**
     * Example: links CONTIGUOUS, GAP, GAP give "Continuity: 1 clean, 2 gaps, 0 overlaps"; a graph
     * with no links reads "single shot" however many nodes it has.
     */
    static String graphContinuitySummary(CinematicShotGraphModel.Graph graph) {
        if (graph == null || graph.links().isEmpty()) {
            return "Continuity: single shot";
        }
        int contiguous = 0;
        int gaps = 0;
        int overlaps = 0;
        for (CinematicShotGraphModel.Link link : graph.links()) {
            switch (link.relation()) {
                case CONTIGUOUS -> contiguous++;
                case GAP -> gaps++;
                case OVERLAP -> overlaps++;
            }
        }
        return "Continuity: " + countLabel(contiguous, "clean", "clean")
                + ", " + countLabel(gaps, "gap", "gaps")
                + ", " + countLabel(overlaps, "overlap", "overlaps");
    }

    /**
     * The sign is supplied by the relation rather than by the value: a gap with delta 5 shows "Gap
     * +5t", and an overlap with delta 3 shows "Overlap -3t".
     */
    static String linkDiagnosticLabel(CinematicShotGraphModel.Link link) {
        if (link == null) {
            return "Continuity: unknown";
        }
        return switch (link.relation()) {
            case CONTIGUOUS -> "Contiguous cut";
            case GAP -> "Gap +" + link.deltaTicks() + "t";
            case OVERLAP -> "Overlap -" + link.deltaTicks() + "t";
        };
    }

    private static String relationLegendLabel(CinematicShotGraphModel.LinkRelation relation, int maxDelta) {
        return switch (relation) {
            case CONTIGUOUS -> "clean";
            case GAP -> "max gap +" + maxDelta + "t";
            case OVERLAP -> "max overlap -" + maxDelta + "t";
        };
    }

    /**
     * Only a count of exactly 1 takes the singular form, so 0 gives "0 gaps"; "clean" is passed
     * for both forms.
     */
    private static String countLabel(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    /**
     * Returns 0 when no link has the relation, which is what the legend uses to hide it.
     */
    private static int maxDeltaForRelation(CinematicShotGraphModel.Graph graph, CinematicShotGraphModel.LinkRelation relation) {
        int maxDelta = 0;
        for (CinematicShotGraphModel.Link link : graph.links()) {
            if (link.relation() == relation) {
                maxDelta = Math.max(maxDelta, link.deltaTicks());
            }
        }
        return maxDelta;
    }

    @Nullable
    private static CinematicShotGraphModel.Link linkById(CinematicShotGraphModel.Graph graph, long linkId) {
        for (CinematicShotGraphModel.Link link : graph.links()) {
            if (link.id() == linkId) {
                return link;
            }
        }
        return null;
    }

    @Nullable
    private static ShotSelection selectionFor(CinematicShotGraphModel.Graph graph, long nodeId) {
        for (CinematicShotGraphModel.Node node : graph.nodes()) {
            if (node.id() == nodeId && node.sceneId() != null && node.shotId() != null) {
                return new ShotSelection(node.sceneId(), node.shotId());
            }
        }
        return null;
    }

    private static void pushCanvasStyle() {
        // popCanvasStyle pops 4 vars and 3 colors.
        NodeEditor.pushStyleVar(NodeEditorStyleVar.NodeRounding, 3.0f);
        NodeEditor.pushStyleVar(NodeEditorStyleVar.NodeBorderWidth, 1.0f);
        NodeEditor.pushStyleVar(NodeEditorStyleVar.SelectedNodeBorderWidth, 2.0f);
        NodeEditor.pushStyleVar(NodeEditorStyleVar.LinkStrength, 52.0f);
        pushNodeEditorColor(NodeEditorStyleColor.Bg, GRAPH_BG);
        pushNodeEditorColor(NodeEditorStyleColor.Grid, GRAPH_GRID);
        // The selected-node border uses the accent's RGB at full opacity, ignoring any alpha
        // stored in the accent value.
        NodeEditor.pushStyleColor(NodeEditorStyleColor.SelNodeBorder, red(ReplayUIPalette.ACCENT), green(ReplayUIPalette.ACCENT), blue(ReplayUIPalette.ACCENT), 1.0f);
    }

    /**
     * Splits a packed color into 0..1 channels, taking alpha from the packed value as well.
     */
    private static void pushNodeEditorColor(int target, int abgr) {
        NodeEditor.pushStyleColor(target, red(abgr), green(abgr), blue(abgr), ReplayUIPalette.alpha(abgr) / 255.0f);
    }

    /**
     * These counts must match the 3 colors and 4 vars pushed in pushCanvasStyle, or the editor's
     * style stacks drift out of balance.
     */
    private static void popCanvasStyle() {
        NodeEditor.popStyleColor(3);
        NodeEditor.popStyleVar(4);
    }

    /**
     * Warning and error nodes get a translucent tint of their status color (alpha 52 and 48)
     * instead of an opaque fill.
     */
    private static int nodeBackground(CinematicShotGraphModel.NodeQuality quality) {
        return switch (quality) {
            case DRAFT -> ReplayUIPalette.PANEL_BG;
            case READY -> ReplayUIPalette.darken(ReplayUIPalette.PANEL_RAISED);
            case WARNING -> ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 52);
            case ERROR -> ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, 48);
        };
    }

    private static int nodeBorder(CinematicShotGraphModel.NodeQuality quality) {
        return switch (quality) {
            case DRAFT -> ReplayUIPalette.BORDER;
            case READY -> ReplayUIPalette.STATUS_READY;
            case WARNING -> ReplayUIPalette.STATUS_WARNING;
            case ERROR -> ReplayUIPalette.STATUS_ERROR;
        };
    }

    private static int nodeTitleColor(CinematicShotGraphModel.NodeQuality quality) {
        return quality == CinematicShotGraphModel.NodeQuality.ERROR
                ? ReplayUIPalette.STATUS_ERROR
                : ReplayUIPalette.TEXT_PRIMARY;
    }

    private static int qualityColor(CinematicShotGraphModel.NodeQuality quality) {
        return switch (quality) {
            case DRAFT -> ReplayUIPalette.TEXT_DISABLED;
            case READY -> ReplayUIPalette.STATUS_READY;
            case WARNING -> ReplayUIPalette.STATUS_WARNING;
            case ERROR -> ReplayUIPalette.STATUS_ERROR;
        };
    }

    private static int linkColor(CinematicShotGraphModel.LinkRelation relation) {
        return switch (relation) {
            case CONTIGUOUS -> ReplayUIPalette.ACCENT;
            case GAP -> ReplayUIPalette.STATUS_WARNING;
            case OVERLAP -> ReplayUIPalette.STATUS_ERROR;
        };
    }

    private static String qualityLabel(CinematicShotGraphModel.NodeQuality quality) {
        return switch (quality) {
            case DRAFT -> "draft";
            case READY -> "ready";
            case WARNING -> "warn";
            case ERROR -> "error";
        };
    }

    /**
     * Scales a 0..255 channel to 0..1, for example 255 to 1.0 and 128 to about 0.502.
     */
    private static float red(int abgr) {
        return ReplayUIPalette.red(abgr) / 255.0f;
    }

    private static float green(int abgr) {
        return ReplayUIPalette.green(abgr) / 255.0f;
    }

    private static float blue(int abgr) {
        return ReplayUIPalette.blue(abgr) / 255.0f;
    }

    /**
     * Built only by selectionFor, which checks that both ids are non-null.
     */
    record ShotSelection(UUID sceneId, UUID shotId) {
    }
}
