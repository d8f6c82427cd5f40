/*
 * Renders the entity tab: a search row whose disable-all adds every registered entity type's id to
 * the filtered set, then a checkbox grid of entity types ranked against the search. Ranking runs
 * only when the trimmed, lower-cased query changes. The result is cached in static fields between
 * frames.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

final class RenderFilterEntitiesTab {

	private RenderFilterEntitiesTab() {}

	private static final ImString entitySearch = ImGuiHelper.createResizableImString("");
	/**
	 * Starts null so that on the first frame, the empty query never equals it and a ranking always
	 * runs.
	 */
	private static String lastEntitySearch = null;
	private static List<EntityType<?>> searchedEntityTypes = new ArrayList<>();

	static void render(EditorState editorState) {
		RenderFilterUtilityRow.render(
				"##entitySearch",
				I18n.get("flashreplay.render_filter.search_entities"),
				entitySearch,
				editorState,
				editorState.filteredEntities,
				() -> {
					for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
						editorState.filteredEntities.add(BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString());
					}
				}
		);

		String searchString = ImGuiHelper.getString(entitySearch).trim().toLowerCase(Locale.ROOT);
		if (!searchString.equals(lastEntitySearch)) {
			lastEntitySearch = searchString;
			searchedEntityTypes = RenderFilterSearch.rank(
					BuiltInRegistries.ENTITY_TYPE,
					Function.identity(),
					entityType -> I18n.get(entityType.getDescriptionId()).trim().toLowerCase(Locale.ROOT),
					lastEntitySearch
			);
		}

		RenderFilterCheckboxList.render(
				editorState,
				searchedEntityTypes,
				"flashreplay.no_entities_found",
				searchString,
				RenderFilterPanelLayout.wellHeight(),
				entityType -> BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString(),
				entityType -> I18n.get(entityType.getDescriptionId()),
				editorState.filteredEntities
		);
	}
}
