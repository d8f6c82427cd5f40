/*
 * Lets an option supply only a translation key, while text() resolves it through Minecraft's I18n
 * each time it is called.
 */
package com.mivefen.flashreplay.combo_options;

import net.minecraft.client.resources.language.I18n;

public interface LocalizedComboOption extends ComboOption {
    String translationKey();

    @Override
    default String text() {
        return I18n.get(translationKey());
    }
}
