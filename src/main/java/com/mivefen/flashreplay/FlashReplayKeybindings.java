/*
 * Builds key mappings with no default key, all in one shared category, and hands them to a
 * caller-supplied register callback. It polls click suppliers into lists of marker slot indices or
 * capture actions. It also turns a marker colour setting into an ARGB int.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.combo_options.MarkerColour;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;

final class FlashReplayKeybindings {

    enum CaptureAction {
        SAVE_LAST_60,
        HIGHLIGHT_30
    }

    private FlashReplayKeybindings() {
    }

    /**
     * The index becomes the suffix of the translation key, so markerIndex 3 gives
     * "flashreplay.keybind.create_marker_3".
     */
    static KeyMapping createMarkerKeyBind(int markerIndex) {
        return new KeyMapping(
                "flashreplay.keybind.create_marker_" + markerIndex,
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                keyCategory()
        );
    }

    static KeyMapping createCaptureKeyBind(String actionId) {
        return new KeyMapping(
                "flashreplay.keybind." + actionId,
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                keyCategory()
        );
    }

    static KeyMapping.Category keyCategory() {
        return ModernKeyCategoryHolder.KEY_CATEGORY;
    }

    /**
     * The holder builds the category on the first keyCategory call, and every mapping then shares
     * that one instance.
     */
    private static final class ModernKeyCategoryHolder {
        private static final KeyMapping.Category KEY_CATEGORY =
                new KeyMapping.Category(FlashReplay.createPublicResourceLocation("flashreplay"));
    }

    @SafeVarargs
    static <T> void registerMarkerKeyBindings(Consumer<T> register, T... keyMappings) {
        for (T keyMapping : keyMappings) {
            register.accept(keyMapping);
        }
    }

    @SafeVarargs
    static <T> void registerKeyBindings(Consumer<T> register, T... keyMappings) {
        for (T keyMapping : keyMappings) {
            register.accept(keyMapping);
        }
    }

    /**
     * Each supplier is polled once, in order, and its position is the slot number. If the second
     * and fourth report a click, the result is [1, 3], and no suppliers give an empty list.
     */
    static List<Integer> consumeClickedMarkerSlots(BooleanSupplier... markerClicks) {
        List<Integer> clickedSlots = new ArrayList<>();

        for (int i = 0; i < markerClicks.length; i++) {
            if (markerClicks[i].getAsBoolean()) {
                clickedSlots.add(i);
            }
        }

        return clickedSlots;
    }

    static List<CaptureAction> consumeClickedCaptureActions(
            BooleanSupplier saveLast60Click,
            BooleanSupplier highlight30Click
    ) {
        // Both suppliers are polled on every call, and SAVE_LAST_60 always comes before
        // HIGHLIGHT_30 when both fire.
        List<CaptureAction> actions = new ArrayList<>();
        if (saveLast60Click.getAsBoolean()) {
            actions.add(CaptureAction.SAVE_LAST_60);
        }
        if (highlight30Click.getAsBoolean()) {
            actions.add(CaptureAction.HIGHLIGHT_30);
        }
        return actions;
    }

    static int resolveMarkerColour(MarkerColour colour, String customRgb) {
        // Preset colours return their stored value and ignore customRgb.
        if (colour != MarkerColour.CUSTOM_RGB) {
            return colour.colour;
        }

        // "#ff8800" becomes "ff8800", which parses to 0xFF8800 and gains alpha to give
        // 0xFF_FF8800.
        String custom = customRgb.replaceAll("[^0-9a-fA-F]", "");
        if (custom.isEmpty()) {
            return 0;
        }
        // Keep only the last eight hex digits (ARGB)
        if (custom.length() > 8) {
            custom = custom.substring(custom.length() - 8);
        }

        // The cast keeps the low 32 bits, so eight digits such as "80ff0000" give a negative int
        // holding that alpha.
        int resolved = (int) Long.parseLong(custom, 16);
        // Values without an alpha component are made fully opaque
        if (custom.length() <= 6) {
            // A short value is not expanded, so "abc" gives 0xFF000ABC. Seven digits keep their
            // parsed alpha.
            resolved |= 0xFF000000;
        }
        return resolved;
    }
}
