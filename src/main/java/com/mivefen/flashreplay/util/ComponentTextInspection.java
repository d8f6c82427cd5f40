/*
 * Decides whether a chat Component would render no visible text: its own contents must be the
 * shared empty component, or plain text that is empty once formatting codes are stripped, and
 * every sibling must pass the same test recursively.
 */
package com.mivefen.flashreplay.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;

public final class ComponentTextInspection {
    private ComponentTextInspection() {
    }

    public static boolean isVisuallyEmpty(Component component) {
        return hasBlankOwnText(component)
                && component.getSiblings().stream().allMatch(ComponentTextInspection::isVisuallyEmpty);
    }

    private static boolean hasBlankOwnText(Component component) {
        if (component == CommonComponents.EMPTY) {
            return true;
        }
        // Any non-plain contents, such as translatable or score contents, count as visible, so the
        // whole component is not treated as empty.
        return component.getContents() instanceof PlainTextContents text
                && ChatFormatting.stripFormatting(text.text()).isEmpty();
    }
}
