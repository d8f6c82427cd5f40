package com.mivefen.flashreplay.editor.ui;

import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.client.resources.language.I18n;

/**
 * Localized editor tips, read from the translation keys {@code flashreplay.tip1} through
 * {@code flashreplay.tip11} when the class is initialized.
 */
public final class DailyTips {

    private static final String TIP_PREFIX = "flashreplay.tip";
    private static final int TIP_COUNT = 11;

    /**
     * Computed once when the class is initialized, so a language change later in the session does
     * not update these strings.
     */
    public static final String[] TIPS = localizedTips(DailyTips::translate);

    private DailyTips() {}

    static List<String> tipTranslationKeys() {
        // Keys are 1-based and inclusive, giving flashreplay.tip1 through flashreplay.tip11 in
        // that order.
        return IntStream.rangeClosed(1, TIP_COUNT)
                .mapToObj(index -> TIP_PREFIX + index)
                .toList();
    }

    static String[] localizedTips(Function<String, String> localizer) {
        return tipTranslationKeys().stream()
                .map(localizer)
                .toArray(String[]::new);
    }

    private static String translate(String key) {
        try {
            return I18n.get(key);
        } catch (RuntimeException | LinkageError exception) {
            // Keep static client initialization safe even if Minecraft's language objects are unavailable.
            return key;
        }
    }
}
