package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.type.ImString;

/**
 * Themed wrappers around {@link ImGui}'s text input widgets so every input
 * box across the editor matches the same styling:
 * 1 px {@link ReplayUIPalette#BORDER} outline, {@link ReplayUIPalette#FRAME_BG}
 * background, and an {@link ReplayUIPalette#ACCENT} border on activation.
 *
 * <p>The outline is drawn around the actual rect, so the frame border size
 * stays at 0 inside the call — pushing a non-zero value would add a second
 * one-pixel stroke on top.</p>
 *
 * <pre>{@code
 * ReplayUIInput.render("##filterInput", "Filter...", filterBuffer);
 * ReplayUIInput.render("My Name", nameBuffer);
 * }</pre>
 */
public final class ReplayUIInput {

    private ReplayUIInput() {}

    /**
     * Renders a single-line text input styled to match the canonical look.
     * Returns {@code true} when the contained string changed (matching
     * {@link ImGui#inputText(String, ImString)}). The optional placeholder is drawn
     * when the buffer is empty.
     */
    public static boolean render(String id, String hint, ImString buffer) {
        float rounding = pushInputStyle();
        boolean edited;
        if (hint != null && !hint.isEmpty()) {
            edited = ImGui.inputTextWithHint(id, hint, buffer);
        } else {
            edited = ImGui.inputText(id, buffer);
        }
        boolean active = ImGui.isItemActive() || ImGui.isItemFocused();
        int borderColor = active ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER;
        ImDrawList dl = ImGui.getWindowDrawList();
        dl.addRect(
                ImGui.getItemRectMinX(), ImGui.getItemRectMinY(),
                ImGui.getItemRectMaxX(), ImGui.getItemRectMaxY(),
                borderColor, rounding, 0, ReplayUI.scaleUi(1));
        popInputStyle();
        return edited;
    }

    /** Convenience overload — no placeholder. */
    public static boolean render(String id, ImString buffer) {
        return render(id, null, buffer);
    }

    /**
     * Renders a single-line text input with no border, no background and no
     * rounding — just a borderless {@code TextPrimary}-coloured input with the
     * same padding as {@link #render}. Used for in-row text edits.
     */
    public static boolean renderEmbedded(String id, String hint, ImString buffer) {
        pushEmbeddedInputStyle();
        try {
            return (hint != null && !hint.isEmpty())
                    ? ImGui.inputTextWithHint(id, hint, buffer)
                    : ImGui.inputText(id, buffer);
        } finally {
            popInputStyle();
        }
    }

    private static float pushInputStyle() {
        // The rounding value is returned so the 1 px outline draws with a
        // matching corner radius on top of the frame.
        float frameHeight = ReplayUI.scaleUi(22);
        float frameFontSize = ImGui.getFontSize();
        float padX = ReplayUI.scaleUi(6);
        float padY = Math.max(0f, (frameHeight - frameFontSize) / 2f);
        float rounding = ReplayUI.scaleUi(3);
        ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, padX, padY);
        ImGui.pushStyleVar(ImGuiStyleVar.FrameRounding, rounding);
        ImGui.pushStyleVar(ImGuiStyleVar.FrameBorderSize, 0f);
        int frameBg = ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255);
        ImGui.pushStyleColor(ImGuiCol.FrameBg, frameBg);
        ImGui.pushStyleColor(ImGuiCol.FrameBgHovered, ReplayUIPalette.FRAME_BG_HOVERED);
        ImGui.pushStyleColor(ImGuiCol.FrameBgActive, frameBg);
        ImGui.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_PRIMARY);
        ImGui.pushStyleColor(ImGuiCol.TextDisabled, ReplayUIPalette.TEXT_DISABLED);
        return rounding;
    }

    private static void pushEmbeddedInputStyle() {
        float frameHeight = ReplayUI.scaleUi(22);
        float frameFontSize = ImGui.getFontSize();
        float padX = ReplayUI.scaleUi(6);
        float padY = Math.max(0f, (frameHeight - frameFontSize) / 2f);
        ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, padX, padY);
        ImGui.pushStyleVar(ImGuiStyleVar.FrameRounding, 0f);
        ImGui.pushStyleVar(ImGuiStyleVar.FrameBorderSize, 0f);
        ImGui.pushStyleColor(ImGuiCol.FrameBg, 0);
        ImGui.pushStyleColor(ImGuiCol.FrameBgHovered, 0);
        ImGui.pushStyleColor(ImGuiCol.FrameBgActive, 0);
        ImGui.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_PRIMARY);
        ImGui.pushStyleColor(ImGuiCol.TextDisabled, ReplayUIPalette.TEXT_DISABLED);
    }

    private static void popInputStyle() {
        ImGui.popStyleColor(5);
        ImGui.popStyleVar(3);
    }
}
