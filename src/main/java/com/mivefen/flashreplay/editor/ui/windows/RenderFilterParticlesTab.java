/*
 * Renders the particle tab in three parts: a search row, a note box, and a checkbox grid of
 * particle ids ranked against the search. The search row's disable-all adds every particle type
 * that has a registry id to the filtered set. Ids serve both as ranked values and as filter keys,
 * and vanilla ids are matched and shown without their namespace. The ranked list is cached in
 * static fields and rebuilt only when the trimmed, lower-cased query changes.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

final class RenderFilterParticlesTab {

	private RenderFilterParticlesTab() {}

	private static final ImString particleSearch = ImGuiHelper.createResizableImString("");
	private static String lastParticleSearch = null;
	private static List<Identifier> searchedParticleTypes = new ArrayList<>();

	static void render(EditorState editorState) {
		RenderFilterUtilityRow.render(
				"##particleSearch",
				I18n.get("flashreplay.render_filter.search_particles"),
				particleSearch,
				editorState,
				editorState.filteredParticles,
				() -> {
					for (ParticleType<?> particleType : BuiltInRegistries.PARTICLE_TYPE) {
						Identifier resourceLocation = BuiltInRegistries.PARTICLE_TYPE.getKey(particleType);
						// Types without a registry key are skipped, consistent with the ranking
						// dropping null ids.
						if (resourceLocation != null) {
							editorState.filteredParticles.add(resourceLocation.toString());
						}
					}
				}
		);

		// Drawn before the well, so the well's height is computed from the space left below the
		// note.
		RenderFilterNote.render(I18n.get("flashreplay.particles_note"));

		String searchString = ImGuiHelper.getString(particleSearch).trim().toLowerCase(Locale.ROOT);
		if (!searchString.equals(lastParticleSearch)) {
			lastParticleSearch = searchString;
			searchedParticleTypes = RenderFilterSearch.rank(
					BuiltInRegistries.PARTICLE_TYPE,
					BuiltInRegistries.PARTICLE_TYPE::getKey,
					RenderFilterParticlesTab::particleName,
					lastParticleSearch
			);
		}

		RenderFilterCheckboxList.render(
				editorState,
				searchedParticleTypes,
				"flashreplay.no_particles_found",
				searchString,
				RenderFilterPanelLayout.wellHeight(),
				Identifier::toString,
				RenderFilterParticlesTab::particleLabel,
				editorState.filteredParticles
		);
	}

	/** Search matches vanilla particles by path only, modded particles by full id. */
	private static String particleName(Identifier resourceLocation) {
		// For example, minecraft:flame becomes flame, so the query fla is a prefix match. A modded
		// id keeps its namespace, so its path alone only matches as a substring.
		if (resourceLocation.getNamespace().equals("minecraft")) {
			return resourceLocation.getPath().toLowerCase(Locale.ROOT);
		}
		return resourceLocation.toString().toLowerCase(Locale.ROOT);
	}

	private static String particleLabel(Identifier resourceLocation) {
		if (resourceLocation.getNamespace().equals("minecraft")) {
			return resourceLocation.getPath();
		}
		return resourceLocation.toString();
	}
}
