/*
 * Builds translation keys from prefixed, trimmed parts. For example,
 * flashReplay("editor_ui_density", "compact") gives flashreplay.editor_ui_density.compact.
 */
package com.mivefen.flashreplay.combo_options;

import java.util.Objects;

final class ComboTranslationKeys {
    private static final String FLASH_REPLAY_PREFIX = "flashreplay.";
    private static final String MINECRAFT_COLOUR_PREFIX = "color.minecraft.";

    private ComboTranslationKeys() {
    }

    static String flashReplay(String entry) {
        return FLASH_REPLAY_PREFIX + requirePart(entry);
    }

    static String flashReplay(String group, String entry) {
        return FLASH_REPLAY_PREFIX + requirePart(group) + "." + requirePart(entry);
    }

    static String minecraftColour(String colourName) {
        return MINECRAFT_COLOUR_PREFIX + requirePart(colourName);
    }

    /**
     * Each part is trimmed. Null throws NullPointerException and blank throws
     * IllegalArgumentException, so no key gets an empty segment.
     */
    private static String requirePart(String value) {
        String part = Objects.requireNonNull(value, "translation key part").trim();
        if (part.isEmpty()) {
            throw new IllegalArgumentException("translation key part must not be blank");
        }
        return part;
    }
}
