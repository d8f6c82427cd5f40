/*
 * Callback that draws one ImGui window, given its open flag and a style-push switch.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import imgui.lordbanana.type.ImBoolean;

@FunctionalInterface
public interface ImGuiWindowRenderer {
    void render(ImBoolean open, boolean pushStyles);
}
