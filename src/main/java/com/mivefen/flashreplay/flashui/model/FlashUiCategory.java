/*
 * Immutable tree node of settings: each category holds its own controls, nested child categories
 * and optional conditions for hiding or disabling it. The compact constructor rejects a null id,
 * title or icon and snapshots both lists. The shorter constructor supplies no description and the
 * "settings" icon.
 */
package com.mivefen.flashreplay.flashui.model;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable, arbitrary-depth group of FlashUI controls.
 */
public record FlashUiCategory(
        String id,
        Component title,
        @Nullable Component description,
        String icon,
        List<FlashUiControl> controls,
        List<FlashUiCategory> children,
        @Nullable FlashUiCondition hiddenWhen,
        @Nullable FlashUiCondition disabledWhen) {
    public FlashUiCategory(
            final String id,
            final Component title,
            final List<FlashUiControl> controls,
            final List<FlashUiCategory> children,
            final @Nullable FlashUiCondition hiddenWhen,
            final @Nullable FlashUiCondition disabledWhen) {
        this(id, title, null, "settings", controls, children, hiddenWhen, disabledWhen);
    }

    public FlashUiCategory {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(icon, "icon");
        controls = List.copyOf(controls);
        children = List.copyOf(children);
    }

    public Stream<FlashUiControl> controlsDepthFirst() {
        // Own controls come first, then each child's controls recursively in list order; a
        // category with [a] and one child holding [b, c] streams a, b, c.
        return Stream.concat(this.controls.stream(), this.children.stream().flatMap(FlashUiCategory::controlsDepthFirst));
    }

    public @Nullable Component description() {
        return this.description;
    }

    @Override
    public @Nullable FlashUiCondition hiddenWhen() {
        return this.hiddenWhen;
    }

    @Override
    public @Nullable FlashUiCondition disabledWhen() {
        return this.disabledWhen;
    }
}
