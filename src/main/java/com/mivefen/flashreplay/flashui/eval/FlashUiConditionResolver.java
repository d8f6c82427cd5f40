package com.mivefen.flashreplay.flashui.eval;

import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiCondition;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves category and control visibility/disability by walking the model
 * once. Each control's effective hidden/disabled state is the OR of every
 * enclosing category's condition plus its own. Conditions are evaluated on
 * every query rather than cached.
 */
public final class FlashUiConditionResolver {
    /**
     * All four maps come from the Builder's IdentityHashMaps, so a lookup finds an entry only for
     * the exact instance held in the model. An equal but distinct instance finds nothing.
     */
    private final Map<FlashUiControl, List<FlashUiCondition>> controlHidden;
    private final Map<FlashUiControl, List<FlashUiCondition>> controlDisabled;
    private final Map<FlashUiCategory, List<FlashUiCondition>> categoryHidden;
    private final Map<FlashUiCategory, List<FlashUiCondition>> categoryDisabled;

    private FlashUiConditionResolver(
            Map<FlashUiControl, List<FlashUiCondition>> controlHidden,
            Map<FlashUiControl, List<FlashUiCondition>> controlDisabled,
            Map<FlashUiCategory, List<FlashUiCondition>> categoryHidden,
            Map<FlashUiCategory, List<FlashUiCondition>> categoryDisabled
    ) {
        this.controlHidden = controlHidden;
        this.controlDisabled = controlDisabled;
        this.categoryHidden = categoryHidden;
        this.categoryDisabled = categoryDisabled;
    }

    /** Builds a resolver covering every category and control in the model. */
    public static FlashUiConditionResolver from(FlashUiModel model) {
        Builder builder = new Builder();
        builder.walk(model.root(), List.of(), List.of());
        return builder.build();
    }

    /** True if any hidden condition on the control or an ancestor category holds. */
    public boolean isHidden(FlashUiControl control) {
        // A control the walk never reached has no entry. evaluateAny treats that null as false, so
        // the control reads as not hidden.
        return evaluateAny(controlHidden.get(control));
    }

    /** True if any disabled condition on the control or an ancestor category holds. */
    public boolean isDisabled(FlashUiControl control) {
        return evaluateAny(controlDisabled.get(control));
    }

    /** True if any hidden condition on the category or an ancestor category holds. */
    public boolean isHidden(FlashUiCategory category) {
        return evaluateAny(categoryHidden.get(category));
    }

    /** True if any disabled condition on the category or an ancestor category holds. */
    public boolean isDisabled(FlashUiCategory category) {
        return evaluateAny(categoryDisabled.get(category));
    }

    /**
     * Lists run from the root category down to the node itself. The first condition that holds
     * ends the loop, so later conditions are not evaluated on that query.
     */
    private static boolean evaluateAny(List<FlashUiCondition> conditions) {
        if (conditions == null) {
            return false;
        }
        for (FlashUiCondition condition : conditions) {
            if (condition.evaluate()) {
                return true;
            }
        }
        return false;
    }

    private static final class Builder {
        /**
         * Keyed by identity, so two controls that are equal() still get separate entries.
         */
        private final Map<FlashUiControl, List<FlashUiCondition>> controlHidden = new IdentityHashMap<>();
        private final Map<FlashUiControl, List<FlashUiCondition>> controlDisabled = new IdentityHashMap<>();
        private final Map<FlashUiCategory, List<FlashUiCondition>> categoryHidden = new IdentityHashMap<>();
        private final Map<FlashUiCategory, List<FlashUiCondition>> categoryDisabled = new IdentityHashMap<>();

        /**
         * A child's condition set is its parent's plus its own, recursively
         * accumulated down the tree; each control extends its category's set
         * with its own condition.
         */
        void walk(FlashUiCategory category, List<FlashUiCondition> ancestorHidden, List<FlashUiCondition> ancestorDisabled) {
            List<FlashUiCondition> selfHidden = extend(ancestorHidden, category.hiddenWhen());
            List<FlashUiCondition> selfDisabled = extend(ancestorDisabled, category.disabledWhen());
            // put overwrites, so if the same instance is reached twice in the tree, the last visit
            // wins.
            categoryHidden.put(category, selfHidden);
            categoryDisabled.put(category, selfDisabled);

            for (FlashUiControl control : category.controls()) {
                controlHidden.put(control, extend(selfHidden, control.hiddenWhen()));
                controlDisabled.put(control, extend(selfDisabled, control.disabledWhen()));
            }
            for (FlashUiCategory child : category.children()) {
                // Recursion depth equals the category tree depth.
                walk(child, selfHidden, selfDisabled);
            }
        }

        FlashUiConditionResolver build() {
            return new FlashUiConditionResolver(controlHidden, controlDisabled, categoryHidden, categoryDisabled);
        }

        private static List<FlashUiCondition> extend(List<FlashUiCondition> base, FlashUiCondition next) {
            if (next == null) {
                // A node with no condition of its own shares its parent's list object. That works
                // only because every stored list is unmodifiable, either List.of() at the root or
                // List.copyOf here.
                return base;
            }
            List<FlashUiCondition> extended = new ArrayList<>(base.size() + 1);
            extended.addAll(base);
            extended.add(next);
            // Unmodifiable, so one node's list can never alter a child's or parent's.
            return List.copyOf(extended);
        }
    }
}
