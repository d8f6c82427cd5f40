package com.mivefen.flashreplay.flashui.screen;

import com.mivefen.flashreplay.flashui.eval.FlashUiConditionResolver;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.search.MatchRange;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Navigation and search state of a settings screen: which category is open and what the search
 * box holds. A non-blank search lists the matching controls of every category.
 */
public final class FlashUiScreenState {
    private final FlashUiModel model;
    private final FlashUiConditionResolver conditions;
    private FlashUiCategory activeCategory;
    private String searchQuery = "";

    public FlashUiScreenState(FlashUiModel model) {
        this.model = Objects.requireNonNull(model, "model");
        this.conditions = FlashUiConditionResolver.from(model);
        List<FlashUiCategory> categories = navigationCategories();
        this.activeCategory = categories.isEmpty() ? model.root() : categories.get(0);
    }

    public FlashUiConditionResolver conditions() {
        return conditions;
    }

    /**
     * The root's child categories that are not hidden; a root without children stands alone.
     */
    public List<FlashUiCategory> navigationCategories() {
        if (model.root().children().isEmpty()) {
            return List.of(model.root());
        }
        return model.root().children().stream()
                .filter(category -> !conditions.isHidden(category))
                .toList();
    }

    public FlashUiCategory activeCategory() {
        return activeCategory;
    }

    /**
     * An unknown id leaves the active category as it is.
     */
    public void setActiveCategory(String id) {
        for (FlashUiCategory category : navigationCategories()) {
            if (category.id().equals(id)) {
                activeCategory = category;
                return;
            }
        }
    }

    public String searchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String query) {
        searchQuery = query == null ? "" : query;
    }

    public boolean isSearching() {
        return !searchQuery.isBlank();
    }

    public List<FlashUiControl> visibleControls() {
        if (isSearching()) {
            return model.controlsDepthFirst()
                    .filter(control -> !conditions.isHidden(control))
                    .filter(control -> searchHighlightFor(control) != null)
                    .toList();
        }
        return activeCategory.controlsDepthFirst()
                .filter(control -> !conditions.isHidden(control))
                .toList();
    }

    /**
     * The first case-insensitive match of the search in the control's title, else in its
     * description; null when not searching or nothing matches.
     */
    public @Nullable MatchRange searchHighlightFor(FlashUiControl control) {
        if (!isSearching()) {
            return null;
        }
        String needle = searchQuery.strip().toLowerCase(Locale.ROOT);
        MatchRange title = find("title", control.title(), needle);
        return title != null ? title : find("description", control.description(), needle);
    }

    private static @Nullable MatchRange find(String field, @Nullable Component text, String needle) {
        if (text == null) {
            return null;
        }
        String haystack = text.getString().stripLeading().toLowerCase(Locale.ROOT);
        int start = haystack.indexOf(needle);
        return start < 0 ? null : new MatchRange(field, start, start + needle.length());
    }
}
