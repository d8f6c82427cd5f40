/*
 * Resets preference controls to their defaults through the mutation coordinator. It selects the
 * resettable controls of one category or of the whole model, resets them all inside one runBatch,
 * and returns how many it selected. Each reset reports to afterMutation, so the hooks and the
 * delayed save run once, after the whole batch.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.flashui.keybind.FlashUiKeybindBinding;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.model.FlashUiValueBinding;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/// Applies category and full resets as one batched mutation.
public final class PreferencesResetService {
    private final PreferencesMutationCoordinator coordinator;

    public PreferencesResetService(PreferencesMutationCoordinator coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    /// Resets every resettable control in the category, including key bindings.
    public int resetCategory(FlashUiCategory category) {
        Objects.requireNonNull(category, "category");
        return resetControls(category.controlsDepthFirst());
    }

    /// Resets every resettable control in the model; the batch defers the
    /// palette and studio-mode hooks until all resets are done.
    public int resetAll(FlashUiModel model) {
        Objects.requireNonNull(model, "model");
        return resetControls(model.controlsDepthFirst());
    }

    private int resetControls(Stream<FlashUiControl> controls) {
        // The selection is fully collected before the batch starts. The returned count is the size
        // of this list.
        List<FlashUiControl> resettableControls = controls
                .filter(this::isResettable)
                .toList();
        coordinator.runBatch(() -> resettableControls.forEach(this::reset));
        return resettableControls.size();
    }

    private boolean isResettable(FlashUiControl control) {
        FlashUiValueBinding binding = control.binding();
        if (binding == null) {
            return false;
        }
        // A control counts as resettable if it has a default value, or if it holds a key binding
        // even without one. A null binding is never resettable.
        return binding.hasDefaultValue() || binding.get() instanceof FlashUiKeybindBinding;
    }

    private void reset(FlashUiControl control) {
        var binding = Objects.requireNonNull(control.binding(), "binding");
        Object value = binding.get();
        // A key binding is reset through its own object rather than through the value binding's
        // reset.
        if (value instanceof FlashUiKeybindBinding keybind) {
            keybind.resetToDefault();
        } else {
            binding.resetToDefault();
        }
        coordinator.afterMutation(control);
    }
}
