/*
 * Checks, at UI scale 2 on a 2560 by 1440 viewport, that the render filter panel ends at or before
 * the visuals rail's left edge and does not overlap the standalone curve editor.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FloatingWorkbenchLayoutTest {
    @Test
    void atUiScaleTwoTheToolColumnStaysClearOfTheVisualsRailAndTheCurveEditor() {
        FloatingWorkbenchLayout.Viewport viewport = new FloatingWorkbenchLayout.Viewport(0f, 0f, 2560f, 1440f);
        FloatingWorkbenchLayout.Rect renderFilter = FloatingWorkbenchLayout.renderFilter(viewport, 2f);

        assertTrue(renderFilter.right() <= FloatingWorkbenchLayout.visualsRailLeft(viewport, 2f));
        assertFalse(FloatingWorkbenchLayout.cinematicCurveEditorStandalone(viewport, 2f).overlaps(renderFilter));
    }
}
