/*
 * Builds the Preferences model. FlashConfigBinder turns the live and default configs into a
 * category tree, and each top-level category whose id matches one of three known ids gets one
 * extra toggle appended. The root is then rebuilt around the augmented children. The extra toggles
 * read and write either the live config or static FlashReplayExtrasConfig accessors. Nothing here
 * persists values; the bindings only wire getters, setters and defaults into controls.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.flashui.bind.FlashConfigBinder;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiCondition;
import com.mivefen.flashreplay.flashui.model.FlashUiConditionFrequency;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiControlKind;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.model.FlashUiValueBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Combines the bound configuration categories with standard controls that belong to other
 * FlashReplay subsystems.
 */
public final class PreferencesModelAssembler {
    private PreferencesModelAssembler() {
    }

    public static FlashUiModel assemble(final Component title,
                                        final FlashReplayConfigV1 live,
                                        final FlashReplayConfigV1 defaults) {
        // All three arguments are required; a null fails fast with the argument's name as the
        // message.
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(live, "live");
        Objects.requireNonNull(defaults, "defaults");

        final FlashUiModel base = FlashConfigBinder.bind(title, live, defaults);
        // Only the root's direct children are augmented; their own child categories pass through
        // unchanged.
        final List<FlashUiCategory> categories = base.root().children().stream()
                .map(category -> augment(category, live, defaults))
                .toList();
        // The root keeps its own id, text, icon, controls and conditions; only its child list is
        // replaced.
        final FlashUiCategory root = base.root();
        return new FlashUiModel(new FlashUiCategory(
                root.id(),
                root.title(),
                root.description(),
                root.icon(),
                root.controls(),
                categories,
                root.hiddenWhen(),
                root.disabledWhen()));
    }

    private static FlashUiCategory augment(final FlashUiCategory category,
                                           final FlashReplayConfigV1 live,
                                           final FlashReplayConfigV1 defaults) {
        // Works on a copy of the category's controls, so the appended toggle lands at the end
        // without modifying the bound category's list.
        final List<FlashUiControl> controls = new ArrayList<>(category.controls());
        // At most one control is added per category; categories with any other id are rebuilt
        // unchanged.
        switch (category.id()) {
            case "interface" -> controls.add(detailTimelineControl(live, defaults));
            case "exporting" -> controls.add(exportProfilesControl());
            case "advanced" -> controls.add(exportWarmupControl(live));
            default -> {
            }
        }
        return new FlashUiCategory(
                category.id(),
                category.title(),
                category.description(),
                category.icon(),
                controls,
                category.children(),
                category.hiddenWhen(),
                category.disabledWhen());
    }

    /**
     * The binding reads and writes the live editor config field directly, so a toggle change
     * applies to the live object. Its default comes from the defaults config rather than from a
     * constant.
     */
    private static FlashUiControl detailTimelineControl(final FlashReplayConfigV1 live,
                                                        final FlashReplayConfigV1 defaults) {
        return toggle(
                "detailTimelineDefaultOpen",
                "flashreplay.preferences.grid.detail_timeline_default",
                "flashreplay.preferences.detail_timeline_default_tooltip",
                "view_timeline",
                new FlashUiValueBinding(
                        boolean.class,
                        () -> live.editorUI.detailTimelineDefaultOpen,
                        value -> live.editorUI.detailTimelineDefaultOpen = (Boolean) value,
                        defaults.editorUI.detailTimelineDefaultOpen),
                null);
    }

    /**
     * Backed by static FlashReplayExtrasConfig accessors instead of the live config, with the
     * default fixed at true.
     */
    private static FlashUiControl exportProfilesControl() {
        return toggle(
                "exportProfilesEnabled",
                "flashreplay.preferences.grid.profiles",
                "flashreplay.extras.export_profiles_description",
                "movie",
                new FlashUiValueBinding(
                        boolean.class,
                        FlashReplayExtrasConfig::isExportProfilesEnabled,
                        value -> FlashReplayExtrasConfig.setExportProfilesEnabled((Boolean) value),
                        Boolean.TRUE),
                null);
    }

    private static FlashUiControl exportWarmupControl(final FlashReplayConfigV1 live) {
        // The condition reads the live studio mode each time it is evaluated and is tagged to run
        // every tick. The toggle therefore hides while the mode is anything other than PRO.
        final FlashUiCondition hiddenBelowPro = new FlashUiCondition(
                () -> live.interfaceOptions.studioMode() != StudioMode.PRO,
                FlashUiConditionFrequency.EVERY_TICK);
        return toggle(
                "exportWarmupEnabled",
                "flashreplay.preferences.grid.export_warmup",
                "flashreplay.extras.export_warmup_description",
                "speed",
                new FlashUiValueBinding(
                        boolean.class,
                        FlashReplayExtrasConfig::isExportWarmupEnabled,
                        value -> FlashReplayExtrasConfig.setExportWarmupEnabled((Boolean) value),
                        Boolean.TRUE),
                hiddenBelowPro);
    }

    /**
     * Builds the shared toggle shape: translatable title and description keys, the TOGGLE kind,
     * and the given binding and hide condition. A null hiddenWhen is passed through as null.
     */
    private static FlashUiControl toggle(final String id,
                                         final String titleKey,
                                         final String descriptionKey,
                                         final String icon,
                                         final FlashUiValueBinding binding,
                                         final FlashUiCondition hiddenWhen) {
        return new FlashUiControl(
                id,
                Component.translatable(titleKey),
                Component.translatable(descriptionKey),
                icon,
                FlashUiControlKind.TOGGLE,
                binding,
                null,
                List.of(),
                true,
                hiddenWhen,
                null,
                null,
                null);
    }
}
